/*
 * Captures frames from the game's OpenGL ES screen through the native library, which reads the
 * screen on the game's render thread and writes each frame straight to its file. Preparing tells
 * the library the view's size and takes the frame size it scales to; resetting clears its capture
 * buffers and releasing wakes a capture that is waiting.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class OpenGLScreenCapture extends ViewCapture {
    private final int glesVersion;

    OpenGLScreenCapture(int glesVersion, double scaleFactor) {
        this.glesVersion = glesVersion;
        JNI.getBridge().initScreenCapture(scaleFactor);
        JNI.getBridge().initBackgroundCaptureThread();
    }

    @Override
    @NonNull
    String getName() {
        return "opengles" + glesVersion;
    }

    @Override
    protected void prepareView(View view) throws CaptureException {
        if (view == null) {
            throw new CaptureException("No view to capture");
        }
        JNI.getBridge().setUnscaledDimensions(view.getWidth(), view.getHeight());
        Frame frame = getFrame();
        setSize(frame.width, frame.height);
    }

    @Override
    public boolean prepare(@Nullable View view, @Nullable Rect canvasViewport, @NonNull String path, int frameNumber) {
        super.prepare(view, canvasViewport, path, frameNumber);
        return isPrepared() && JNI.getBridge().writeFrameToDisk(path, frameNumber, FrameFormat.J420, true) >= 0;
    }

    @Override
    void onReset() {
        JNI.getBridge().resetCaptureBuffers();
    }

    @Override
    void onRelease() {
        JNI.getBridge().signalCaptureSemaphore();
    }
}
