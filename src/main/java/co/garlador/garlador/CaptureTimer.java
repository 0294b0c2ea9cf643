/*
 * Captures a recording's frames at its target rate: each run asks the recording manager to
 * capture the view into the recording, then runs again one frame interval later. It runs on while
 * the manager records; the first run always schedules the next, since recording may switch on
 * just after it. Cancelling the recording's pending work stops it.
 */
package co.garlador.garlador;

import android.view.View;

class CaptureTimer implements Runnable {
    final Recording recording;
    final View view;
    private boolean first = true;

    CaptureTimer(Recording recording, View view) {
        this.recording = recording;
        this.view = view;
    }

    @Override
    public void run() {
        RecordingManager manager = DependencyManager.getInstance().getRecordingManager();
        manager.captureFrameForRecording(view, recording, false);
        if (first || manager.recordingActive.get()) {
            first = false;
            recording.postDelayed(this, 1000 / recording.getTargetFrameRate());
        }
    }
}
