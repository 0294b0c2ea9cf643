/*
 * One sync with the API: sends the queued analytics events, or an empty batch when none is
 * queued, whose reply carries the notifications for this device, and refreshes the share behaviors
 * from the server or its HTTP cache.
 */
package co.garlador.garlador;

class SyncTrigger implements Runnable {
    final Garlador garlador;

    SyncTrigger(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void run() {
        garlador.eventQueue.flushAsync();
        DependencyManager.getInstance().getApiClient().fetchShareBehaviors();
    }
}
