/*
 * Starts recording the view for the config on the recording thread.
 */
package co.garlador.garlador;

import android.view.View;

class CaptureFrameForConfigTask implements Runnable {
    final RecordingManager manager;
    final View view;
    final RecordingConfig config;

    CaptureFrameForConfigTask(RecordingManager manager, View view, RecordingConfig config) {
        this.manager = manager;
        this.view = view;
        this.config = config;
    }

    @Override
    public void run() {
        manager.startRecording(view, config);
    }
}
