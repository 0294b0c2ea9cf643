/*
 * Tells the app's listener that a share link opened the app.
 */
package co.garlador.garlador;

class LinkClickedNotifier implements Runnable {
    final ReferralEventHandler handler;
    final LinkClickedEvent event;

    LinkClickedNotifier(ReferralEventHandler handler, LinkClickedEvent event) {
        this.handler = handler;
        this.event = event;
    }

    @Override
    public void run() {
        handler.eventListener.linkClicked(event);
    }
}
