/*
 * Sends the event queue on the queue's thread.
 */
package co.garlador.garlador;

class FlushTask implements Runnable {
    final EventQueue queue;

    FlushTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.flush();
    }
}
