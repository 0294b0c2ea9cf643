/*
 * Base for view captures: subclasses supply prepareView and getName, while this class keeps the
 * capture size, an optional CaptureListener told of size changes, and a prepared flag. prepare
 * retries prepareView until one call succeeds; a CaptureException is logged and leaves the flag
 * clear, so the next prepare tries again. Frames are sized from JNI, not from the stored width and
 * height.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An abstract base class for view capture that captures Frame objects.
 */
abstract class ViewCapture {

    private int width;
    private int height;
    private boolean prepared = false;
    private CaptureListener listener;

    /**
     * Set the size of the capture and notify the listener, if any.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        // Reads the listener once into a local so the null check and the call use the same
        // reference even if setListener swaps it in between.
        CaptureListener captureListener = this.listener;
        if (captureListener != null) {
            captureListener.setSize(width, height);
        }
    }

    void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the view for capture, unless this capture is already prepared. A failure to
     * prepare is logged.
     * @param view the view to prepare for capture.
     * @param canvasViewport either set to null (if no viewport) or the viewport of the canvas.
     * @param path The folder the frame is stored in
     * @param frameNumber The number the frame is stored under
     * @return false.
     */
    @androidx.annotation.CallSuper
    @Nullable
    public boolean prepare(@Nullable View view, @Nullable Rect canvasViewport, @NonNull String path, int frameNumber) {
        // Once prepared, later calls return without touching the view. Only view is used here; the
        // viewport, path and frameNumber are not read.
        if (prepared) {
            return false;
        }
        try {
            prepareView(view);
            prepared = true;
        } catch (CaptureException e) {
            DebugLog.debugFormat("Failed to prepare view for capture: %s", e.getMessage());
        }
        return false;
    }

    /** Returns the name of this ViewCapture. */
    @NonNull
    abstract String getName();

    protected abstract void prepareView(View view) throws CaptureException;

    void onReset() {}

    /**
     * If prepareView has succeeded for this view capture.
     */
    boolean isPrepared() {
        return this.prepared;
    }

    void onRelease() {}

    /**
     * @return a new Frame with the frame size reported by JNI.
     */
    Frame getFrame() {
        // Each call queries JNI for the size, so the frame follows the native side rather than the
        // values given to setSize.
        int[] size = JNI.getBridge().getSize();
        return new Frame(size[0], size[1]);
    }

    /**
     * @return the width of the capture.
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * @return the height of the capture.
     */
    public int getHeight() {
        return this.height;
    }
}
