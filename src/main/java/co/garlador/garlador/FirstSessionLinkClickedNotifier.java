/*
 * Tells the app's listener of the link click implied by a first session that a received share opened.
 */
package co.garlador.garlador;

class FirstSessionLinkClickedNotifier implements Runnable {
    final ReferralEventHandler handler;
    final LinkClickedEvent event;

    FirstSessionLinkClickedNotifier(ReferralEventHandler handler, LinkClickedEvent event) {
        this.handler = handler;
        this.event = event;
    }

    @Override
    public void run() {
        handler.eventListener.linkClicked(event);
    }
}
