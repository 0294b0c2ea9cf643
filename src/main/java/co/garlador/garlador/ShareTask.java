/*
 * Runs one share on the share thread: builds the share and its chooser, then starts ShareActivity
 * from the caller's activity. If that fails, the failure is reported and the share cooldown is
 * lifted, since no ShareActivity will lift it.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

class ShareTask implements Runnable {
    final SharingManager manager;
    final long startNanos;
    final ImmutableShareConfig properties;
    final Uri baseUrl;
    @Nullable final String[] hints;
    @Nullable final Bundle extras;
    final Activity activity;

    ShareTask(SharingManager manager, long startNanos, ImmutableShareConfig properties, Uri baseUrl,
              @Nullable String[] hints, @Nullable Bundle extras, Activity activity) {
        this.manager = manager;
        this.startNanos = startNanos;
        this.properties = properties;
        this.baseUrl = baseUrl;
        this.hints = hints;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("share.async");
        try {
            DebugLog.logQueueWait(startNanos);
            activity.startActivity(manager.share(properties, baseUrl, hints, extras));
            DebugLog.addElapsedTime("shareMs", startNanos);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            SharingManager.resetShareInProgress();
        } finally {
            DebugLog.finishAction();
        }
    }
}
