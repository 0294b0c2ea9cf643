/*
 * Writes a batch of events to the queue file on the queue's thread.
 */
package co.garlador.garlador;

import java.util.List;

class SaveEventsTask implements Runnable {
    final EventQueue queue;
    final List<AnalyticsEvent> events;

    SaveEventsTask(EventQueue queue, List<AnalyticsEvent> events) {
        this.queue = queue;
        this.events = events;
    }

    @Override
    public void run() {
        queue.saveToDisk(events);
    }
}
