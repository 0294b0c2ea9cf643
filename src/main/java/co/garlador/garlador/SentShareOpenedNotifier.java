/*
 * Tells the app's listener that another user opened a share this device sent.
 */
package co.garlador.garlador;

class SentShareOpenedNotifier implements Runnable {
    final ReferralEventHandler handler;
    final SentShareOpenedEvent event;

    SentShareOpenedNotifier(ReferralEventHandler handler, SentShareOpenedEvent event) {
        this.handler = handler;
        this.event = event;
    }

    @Override
    public void run() {
        handler.eventListener.sentShareOpened(event);
    }
}
