/*
 * A reusable capture job held in RecordingManager's task pool. A caller takes one from the pool
 * and fills it with setPending, then posts it to the manager's handler. run copies the pending
 * fields under the same lock and dispatches to either a specific recording or a config. It always
 * returns itself to the pool afterwards.
 */
package co.garlador.garlador;

import android.view.View;

import androidx.annotation.Nullable;

class CaptureFrameTask implements Runnable {
    final RecordingManager manager;
    private View view;
    private Recording recording;
    private RecordingConfig config;
    private boolean lastFrame;

    CaptureFrameTask(RecordingManager manager) {
        this.manager = manager;
    }

    /**
     * Synchronized with the snapshot in run, so a reused task is never read with half of an old
     * request and half of a new one.
     */
    synchronized void setPending(@Nullable View view, @Nullable RecordingConfig config,
                                 @Nullable Recording recording, boolean lastFrame) {
        this.view = view;
        this.config = config;
        this.lastFrame = lastFrame;
        this.recording = recording;
    }

    @Override
    public void run() {
        DebugLog.startTracedAction("capture-frame.async");
        try {
            final View view;
            final RecordingConfig config;
            final boolean lastFrame;
            final Recording recording;
            synchronized (this) {
                view = this.view;
                config = this.config;
                lastFrame = this.lastFrame;
                recording = this.recording;
            }

            // A task with a recording is dropped if recording was paused or stopped after it was
            // scheduled. A task with only a config goes through restoreOrCreate, which may switch
            // or create the current recording.
            if (recording != null) {
                if (!manager.recordingActive.get()) {
                    DebugLog.logLine("Ignoring scheduled capture frame for recording that has been paused");
                    return;
                }
                manager.finishCapture(view, recording, lastFrame);
            } else {
                manager.captureFrameForConfig(view, config, lastFrame);
            }
        } finally {
            // Returned even after an early return or exception; otherwise each failure would
            // permanently shrink the pool.
            manager.taskPool.offer(this);
            DebugLog.finishAction();
        }
    }
}
