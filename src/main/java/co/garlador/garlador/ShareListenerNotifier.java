/*
 * Tells the app's listener how a share ended, from the kind of its analytics event: completed,
 * dismissed, or possibly completed.
 */
package co.garlador.garlador;

class ShareListenerNotifier implements Runnable {
    final ShareService service;
    final AnalyticsEvent event;

    ShareListenerNotifier(ShareService service, AnalyticsEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public void run() {
        EventListener listener = service.listener;
        if (listener == null) {
            return;
        }
        if (event instanceof ShareCompletedEvent) {
            listener.shareCompleted();
        } else if (event instanceof ShareDismissedEvent) {
            listener.shareDismissed();
        } else {
            listener.sharePossiblyCompleted();
        }
    }
}
