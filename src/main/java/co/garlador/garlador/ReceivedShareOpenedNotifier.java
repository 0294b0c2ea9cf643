/*
 * Tells the app's listener that this device was opened from another user's share.
 */
package co.garlador.garlador;

class ReceivedShareOpenedNotifier implements Runnable {
    final ReferralEventHandler handler;
    final ReceivedShareOpenedEvent event;

    ReceivedShareOpenedNotifier(ReferralEventHandler handler, ReceivedShareOpenedEvent event) {
        this.handler = handler;
        this.event = event;
    }

    @Override
    public void run() {
        handler.eventListener.receivedShareOpened(event);
    }
}
