/*
 * Pooled runnable that passes its two pending values to owner.put and returns itself to
 * owner.pendingValuesTaskPool even if put throws; setPendingValues must be called before each run.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class PendingValuesTask implements Runnable {
    private volatile String pendingFirst;
    private volatile String pendingSecond;
    final CacheManager owner;

    PendingValuesTask(CacheManager owner) {
        this.owner = owner;
    }

    void setPendingValues(@NonNull String first, @NonNull String second) {
        pendingFirst = first;
        pendingSecond = second;
    }

    @Override
    public void run() {
        try {
            owner.put(pendingFirst, pendingSecond);
        } finally {
            owner.pendingValuesTaskPool.add(this);
        }
    }
}
