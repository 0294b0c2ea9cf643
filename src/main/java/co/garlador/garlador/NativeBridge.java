/*
 * Defines the native-facing operations with do-nothing defaults, so an instance works without
 * native code: void methods ignore their arguments, numeric results are -1, nullable results are
 * null and getSize returns two zeros. JniNativeBridge overrides every method to forward to JNI.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

class NativeBridge {

    void initScreenCapture(double scaleFactor) {
    }

    void initCapture(double scaleFactor, String sharedPath) {
    }

    void setUnscaledDimensions(int width, int height) {
    }

    void initGif(int width, int height, String path, int colorTable) {
    }

    int saveFrame(@NonNull ByteBuffer frame, @NonNull String directory, int frameNumber, boolean flip, FrameFormat format) {
        // A result of -1 is what a caller gets from this class for any frame.
        return -1;
    }

    long persistGif() {
        return -1L;
    }

    void freeFrame(@NonNull Frame frame) {
    }

    void setRenderThreadInitMethod(Object receiver, String methodName) {
    }

    void setDebug(boolean debug) {
    }

    void analyzeGifFrame(byte[] frame) {
    }

    void addGifFrame(byte[] frame, int delay) {
    }

    void signalCaptureSemaphore() {
    }

    void notifyRenderComplete() {
    }

    @Nullable
    String getCpuFlags() {
        return null;
    }

    void initBackgroundCaptureThread() {
    }

    void resetCaptureBuffers() {
    }

    @NonNull
    int[] getSize() {
        // A fresh two-element array, so callers can index 0 and 1 without a null check.
        return new int[2];
    }

    void initRenderThread() {
    }

    long writeFrameToDisk(String directory, int frameNumber, FrameFormat format, boolean flip) {
        return -1L;
    }

    @Nullable
    Frame readFrame(@NonNull String path, @NonNull Frame frame) {
        return null;
    }
}
