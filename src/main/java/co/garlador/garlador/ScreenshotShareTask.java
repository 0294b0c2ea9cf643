/*
 * Shares a screenshot once recording has stopped: captures one frame of the view into the
 * screenshot recording, a single-frame recording under its own id, and shares that recording.
 * Copies of the given configs are used with the screenshot's id and frame limit set on them, so
 * the caller's configs stay as they were.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;

class ScreenshotShareTask implements Runnable {
    static final String RECORDING_ID = "co.garlador.garlador.ScreenshotRecordingId";

    final Garlador garlador;
    final long startNanos;
    @Nullable final RecordingConfig recordingConfig;
    @Nullable final View view;
    @Nullable final ShareConfig shareConfig;
    final Activity activity;

    ScreenshotShareTask(Garlador garlador, long startNanos, @Nullable RecordingConfig recordingConfig,
                        @Nullable View view, @Nullable ShareConfig shareConfig, Activity activity) {
        this.garlador = garlador;
        this.startNanos = startNanos;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        DebugLog.startLowPriorityAction("share-screenshot.async");
        try {
            DebugLog.logQueueWait(startNanos);
            RecordingConfig config = (recordingConfig != null ? (RecordingConfig) recordingConfig.clone() : new RecordingConfig())
                    .id(RECORDING_ID).maxFrames(1);
            garlador.recordingManager.captureFrameForConfig(view, config, true);
            ShareConfig share = shareConfig != null ? (ShareConfig) shareConfig.clone() : new ShareConfig();
            garlador.shareWithBundle(activity, share.recordingId(RECORDING_ID), null);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }
}
