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
    void initScreenCapture(double compression) {
        JNI.native_initializeScreenCapture(compression);
    }

    @Override
    void initCapture(double compression, String lockedCaptureResolution) {
        JNI.native_initCapture(compression, lockedCaptureResolution);
    }

    /**
     * Arguments are forwarded by position, so the caller's first argument is the first native
     * argument even though these parameter names are swapped relative to NativeBridge.
     */
    @Override
    void setUnscaledDimensions(int height, int width) {
        JNI.native_setUnscaledDimensions(height,width);
    }

    @Override
    void initGif(int width, int height, String bufferDir, int palettePlane) {
        JNI.native_initializeGif(width, height, bufferDir, palettePlane);
    }

    /**
     * Forwards to native_saveFrameFlip, with the format given as its nativeValue.
     */
    @Override
    int saveFrame(@NonNull ByteBuffer frame, @NonNull String name, int palettePlane, boolean hasMotionParallax, FrameFormat format) {
        return JNI.native_saveFrameFlip(frame, name, palettePlane, hasMotionParallax, format.nativeValue);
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
    void addGifFrame(byte[] frame, int screenDumpNumber) {
        JNI.native_addGifFrame(frame, screenDumpNumber);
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
    long writeFrameToDisk(String path, int i, FrameFormat frameFormat, boolean frontCamera) {
        return JNI.native_writeOpenGLFrameToDisk(path, i, frameFormat.nativeValue, frontCamera);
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
