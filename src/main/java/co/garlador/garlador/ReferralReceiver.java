/*
 * Handles a broadcast carrying a referrer string. If MediaFiles.isNotUtmOnly accepts the string,
 * it is parsed as a Uri and passed to Garlador.handleDeepLink; otherwise it is recorded as not
 * handled. Every path, including early returns and runtime failures, closes the debug action
 * opened at the start.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

public class ReferralReceiver extends BroadcastReceiver {
    @Keep
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        DebugLog.startMediumPriorityAction("receive-referral");
        try {
            if (intent == null) {
                DebugLog.logLine("Received null intent");
                return;
            }

            String referrer = intent.getStringExtra("referrer");
            DebugLog.logLine("Received the following intent " + referrer);
            if (!MediaFiles.isNotUtmOnly(referrer)) {
                DebugLog.addBooleanAttributeStatic("handled", false);
                return;
            }

            Uri referrerUrl = Uri.parse(referrer);
            Garlador.handleDeepLink(referrerUrl);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }
}
