/*
 * Pooled runnable that passes its two pending values to owner.put and returns itself to
 * owner.pendingValuesTaskPool even if put throws; setPendingValues must be called before each run.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class PendingValuesTask implements Runnable {
    private volatile String pendingPackageName;
    private volatile String pendingActivity;
    final CacheManager owner;

    PendingValuesTask(CacheManager owner) {
        this.owner = owner;
    }

    void setPendingValues(@NonNull String packageName, @NonNull String activity) {
        pendingPackageName = packageName;
        pendingActivity = activity;
    }

    @Override
    public void run() {
        try {
            owner.put(pendingPackageName, pendingActivity);
        } finally {
            owner.pendingValuesTaskPool.add(this);
        }
    }
}
