/*
 * Runs the sync task on the app's main thread, now or after a delay. A new request replaces the
 * one still waiting, so at most one sync is pending.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;

class SyncScheduler {
    private final Handler handler;
    private final Runnable syncTask;

    SyncScheduler(Context context, Runnable syncTask) {
        this.handler = new Handler(context.getMainLooper());
        this.syncTask = syncTask;
    }

    /**
     * Syncs once at start; each sync then leads to the next through the API client.
     */
    void start() {
        requestSync();
    }

    void requestSync() {
        scheduleIn(0);
    }

    void scheduleIn(long delayMillis) {
        handler.removeCallbacks(syncTask);
        handler.postDelayed(syncTask, delayMillis);
    }
}
