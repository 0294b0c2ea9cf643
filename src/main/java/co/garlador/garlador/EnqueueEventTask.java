/*
 * Adds one event to the queue on the queue's thread.
 */
package co.garlador.garlador;

class EnqueueEventTask implements Runnable {
    final EventQueue queue;
    final AnalyticsEvent event;

    EnqueueEventTask(EventQueue queue, AnalyticsEvent event) {
        this.queue = queue;
        this.event = event;
    }

    @Override
    public void run() {
        queue.handleEvent(event);
    }
}
