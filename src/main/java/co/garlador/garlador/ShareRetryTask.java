/*
 * Sends again what an earlier run could not: the media files left in the retry directory and the
 * shares the server never confirmed.
 */
package co.garlador.garlador;

class ShareRetryTask implements Runnable {
    final SharingManager manager;

    ShareRetryTask(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("share-retry");
        try {
            manager.retryPendingMedia();
            manager.resendUnfinishedShares();
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }
}
