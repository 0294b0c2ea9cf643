/*
 * Pooled runnable that either trims and refreshes the owner's cache or removes one value from it,
 * then returns itself to the owner's refreshTaskPool even when that work throws.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class CacheRefreshTask implements Runnable {
    /**
     * Volatile because the caller sets it and whichever thread runs the task reads it; run never
     * clears it, so a reused task keeps its last value until setPendingValue is called again.
     */
    @Nullable
    private volatile String pendingValue;
    final CacheManager owner;

    CacheRefreshTask(CacheManager owner) {
        this.owner = owner;
        pendingValue = null;
    }

    void setPendingValue(@Nullable String value) {
        pendingValue = value;
    }

    @Override
    public void run() {
        try {
            DebugLog.startMediumPriorityAction("cache-refresher");
            String value = pendingValue;
            // Without a pending value the cache is refreshed, otherwise the value is passed on for removal
            if (value == null) {
                owner.trim();
                owner.refresh();
            } else {
                DebugLog.addBooleanAttributeStatic("remove", true);
                owner.remove(value);
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            owner.refreshTaskPool.add(this);
            DebugLog.finishAction();
        }
    }
}
