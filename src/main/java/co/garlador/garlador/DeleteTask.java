/*
 * Deletes a recording on the recording thread: if it is the current one, its pending captures
 * stop and it is dropped; then its stored frames and media are removed.
 */
package co.garlador.garlador;

class DeleteTask implements Runnable {
    final RecordingManager manager;
    final String recordingId;

    DeleteTask(RecordingManager manager, String recordingId) {
        this.manager = manager;
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        Recording recording = manager.recording;
        if (recording != null && recording.getRecordingId().equals(recordingId)) {
            recording.cancelPending();
            manager.recordingActive.set(false);
            manager.recording = null;
        }
        manager.store.deleteRecordingById(recordingId);
    }
}
