/*
 * Pauses the current recording on the recording thread: pending captures stop and it is saved.
 */
package co.garlador.garlador;

class PauseTask implements Runnable {
    final RecordingManager manager;

    PauseTask(RecordingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.finishRecording(null);
    }
}
