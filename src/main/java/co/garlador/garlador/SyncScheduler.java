/*
 * Runs the sync task on the app's main thread, now or after a delay. At most one sync is pending,
 * and a new request replaces it only when it is due sooner, so a later request never pushes back
 * a sooner sync.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

class SyncScheduler {
    private final Handler handler;
    private final Runnable syncTask;
    /** Uptime at which the pending sync runs; 0 when none is pending. */
    private long dueAt;

    SyncScheduler(Context context, Runnable syncTask) {
        this.handler = new Handler(context.getMainLooper());
        this.syncTask = () -> {
            synchronized (this) {
                dueAt = 0;
            }
            syncTask.run();
        };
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

    synchronized void scheduleIn(long delayMillis) {
        long at = SystemClock.uptimeMillis() + delayMillis;
        if (dueAt != 0 && dueAt <= at) {
            return;
        }
        handler.removeCallbacks(syncTask);
        dueAt = at;
        handler.postAtTime(syncTask, at);
    }
}
