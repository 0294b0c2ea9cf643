/*
 * Forwards every NativeBridge operation unchanged to the matching static JNI method and returns
 * the native result directly. Construction runs native_initialize and throws RuntimeException when
 * it reports failure, so every instance exists only after native setup has succeeded. FrameFormat
 * arguments are passed as their nativeValue.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

class JniNativeBridge extends NativeBridge {
    JniNativeBridge() {
        if (!JNI.native_initialize()) {
            throw new RuntimeException("Couldn't initialize JNI");
        }
    }

    @Override
    void initScreenCapture(double scaleFactor) {
        JNI.native_initializeScreenCapture(scaleFactor);
    }

    @Override
    void initCapture(double scaleFactor, String sharedPath) {
        JNI.native_initCapture(scaleFactor, sharedPath);
    }

    @Override
    void setUnscaledDimensions(int width, int height) {
        JNI.native_setUnscaledDimensions(width, height);
    }

    @Override
    void initGif(int width, int height, String path, int colorTable) {
        JNI.native_initializeGif(width, height, path, colorTable);
    }

    /**
     * Forwards to native_saveFrameFlip, with the format given as its nativeValue.
     */
    @Override
    int saveFrame(@NonNull ByteBuffer frame, @NonNull String directory, int frameNumber, boolean flip, FrameFormat format) {
        return JNI.native_saveFrameFlip(frame, directory, frameNumber, flip, format.nativeValue);
    }

    @Override
    long persistGif() {
        return JNI.native_persistGif();
    }

    @Override
    void freeFrame(@NonNull Frame frame) {
        JNI.native_freeFrame(frame);
    }

    @Override
    void setRenderThreadInitMethod(Object receiver, String methodName) {
        JNI.native_setRenderThreadInitMethod(receiver, methodName);
    }

    @Override
    void setDebug(boolean debug) {
        JNI.native_setDebug(debug);
    }

    @Override
    void analyzeGifFrame(byte[] frame) {
        JNI.native_analyzeGifFrame(frame);
    }

    @Override
    void addGifFrame(byte[] frame, int delay) {
        JNI.native_addGifFrame(frame, delay);
    }

    @Override
    void signalCaptureSemaphore() {
        JNI.native_signalCaptureSemaphore();
    }

    @Override
    void notifyRenderComplete() {
        JNI.native_notifyRenderComplete();
    }

    @Override
    @Nullable
    String getCpuFlags() {
        return JNI.native_getCpuFlags();
    }

    @Override
    void initBackgroundCaptureThread() {
        JNI.native_initBackgroundCaptureThread();
    }

    @Override
    void resetCaptureBuffers() {
        JNI.native_resetCaptureBuffers();
    }

    @Override
    @NonNull
    int[] getSize() {
        return JNI.native_getSize();
    }

    @Override
    void initRenderThread() {
        JNI.native_initRenderThread();
    }

    /**
     * Forwards to native_writeOpenGLFrameToDisk and returns its long result as is.
     */
    @Override
    long writeFrameToDisk(String directory, int frameNumber, FrameFormat format, boolean flip) {
        return JNI.native_writeOpenGLFrameToDisk(directory, frameNumber, format.nativeValue, flip);
    }

    /**
     * Returns whatever the native read produces, which may be null.
     */
    @Override
    @Nullable
    Frame readFrame(@NonNull String pathOnDisk, @NonNull Frame frame) {
        return JNI.native_readFrame(pathOnDisk,frame);
    }
}
