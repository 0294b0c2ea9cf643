/*
 * Loads the native library once, on first use of the class, and exposes the matching native entry
 * points as static methods. If loading the library or building the JNI bridge fails, a plain
 * NativeBridge is kept instead and the failure is reported afterward. Callers therefore get a
 * bridge from getBridge whether or not native code is present. Each call to getBridge on the
 * fallback path records a "native" false attribute on the current debug action.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

class JNI {
    private static NativeBridge bridge;
    static {
        NativeBridge b = null;
        Throwable reportable = null;
        try {
            // Error is caught as well as Exception so that UnsatisfiedLinkError, thrown when the
            // library cannot be loaded, also selects the fallback bridge.
            System.loadLibrary("garlador");
            b = new JniNativeBridge();
        } catch (Exception|Error t) {
            // Fall back to a bridge without native support
            b = new NativeBridge();
            reportable = t;
        } finally {
            bridge = b;
        }

        // Reporting waits until the field has been set, so the failure is logged only once the
        // fallback bridge is in place.
        if (reportable != null) {
            DebugLog.reportThrowable(reportable);
        }
    }

    @NonNull static NativeBridge getBridge() {
        // The attribute is added every time the fallback bridge is handed out, not only once.
        if (!(bridge instanceof JniNativeBridge)) {
            DebugLog.addBooleanAttributeStatic("native", false);
        }

        return bridge;
    }

    @Keep static void log(String message) {
        DebugLog.logLine(message);
    }

    // Core
    static native boolean native_initialize();

    // Gif
    static native void native_initializeGif(int width, int height, String dest, int colorTable);
    static native void native_addGifFrame(byte buffer[], int delay);
    static native long native_persistGif();
    static native void native_analyzeGifFrame(byte buffer[]);

    // Screen capture
    static native void native_setDebug(boolean debug);
    static native void native_initCapture(double scaleFactor, String sharedPath);
    static native int[] native_getSize();
    static native void native_setUnscaledDimensions(int w, int h);
    static native void native_resetCaptureBuffers();
    static native void native_initializeScreenCapture(double scaleFactor);
    static native void native_signalCaptureSemaphore();
    static native void native_initBackgroundCaptureThread();

    // Rendering
    static native void native_initRenderThread();
    static native void native_setRenderThreadInitMethod(Object obj, String method);
    static native void native_notifyRenderComplete();

    // GL rendering
    static native long native_writeOpenGLFrameToDisk(String directory, int frameNumber, int format, boolean flip);

    // Frame data structure
    static native Frame native_readFrame(String path, Frame frame);
    static native void native_freeFrame(@NonNull Frame frame);

    // Debug
    static native String native_getCpuFlags();

    // Saving to disk
    static native int native_saveFrameFlip(ByteBuffer bytes, String directory, int frameNumber, boolean flip, int format);
};
