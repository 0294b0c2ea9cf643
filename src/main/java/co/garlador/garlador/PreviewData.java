/*
 * What a preview of a recording plays: its frame files in order, their size, the delay between
 * frames at the recording's playback rate, the longer delay of the last frame, and the overlay
 * drawn on the last frame.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

public final class PreviewData {
    /**
     * How long a preview waits for captures still queued on the recording thread.
     */
    private static final long CAPTURE_TIMEOUT_MILLIS = 1000;

    final List<File> frames;
    final int width;
    final int height;
    final int frameDelay;
    final int lastFrameDelay;
    @Nullable final FrameOverlay lastFrameOverlay;

    private PreviewData(List<File> frames, int width, int height, int frameDelay, int lastFrameDelay,
                        @Nullable FrameOverlay lastFrameOverlay) {
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.frameDelay = frameDelay;
        this.lastFrameDelay = lastFrameDelay;
        this.lastFrameOverlay = lastFrameOverlay;
    }

    @NonNull
    static PreviewData create(@NonNull Context context, @NonNull Recording recording) {
        return new PreviewData(recording.finishAndGetFiles(CAPTURE_TIMEOUT_MILLIS), recording.getWidth(),
                recording.getHeight(), 1000 / recording.currentPlaybackFrameRate(), recording.getLastFrameDelay(),
                recording.getLastFrameOverlay());
    }
}
