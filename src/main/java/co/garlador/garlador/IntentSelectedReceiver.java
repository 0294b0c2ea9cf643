/*
 * Receives the chooser's report of the app the player picked for a share and hands its package
 * and activity to the sink.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

class IntentSelectedReceiver extends BroadcastReceiver {
    final KeyValueSink sink;

    IntentSelectedReceiver(KeyValueSink sink) {
        this.sink = sink;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            sink.accept(chosen.getPackageName(), chosen.getClassName());
        }
    }
}
