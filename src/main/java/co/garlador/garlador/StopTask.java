/*
 * Stops the current recording on the recording thread, then runs the callback.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class StopTask implements Runnable {
    final RecordingManager manager;
    @Nullable final Runnable callback;

    StopTask(RecordingManager manager, @Nullable Runnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.finishRecording(callback);
    }
}
