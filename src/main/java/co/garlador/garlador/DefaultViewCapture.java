/*
 * Captures a View frame by drawing it onto a bitmap sized to the frame, then copying the pixels
 * into a direct buffer that the native layer stores. prepareView builds the bitmap, canvas, buffer
 * and scale matrix; prepare draws, copies and stores each frame, skipping frames whose drawing
 * throws.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/*
 * The default capture method: draws the {@link View} onto a {@link Canvas} backed by a
 * {@link Bitmap}, scaled to the frame size, then hands the pixels to the JNI layer to store.
 * */
class DefaultViewCapture extends ViewCapture {
    /**
     * Canvas, bitmap and buffer are built together in prepareView and share the frame's width and
     * height.
     */
    @NonNull Canvas canvas;
    @NonNull Bitmap bitmap;
    @NonNull ByteBuffer buffer;
    private @Nullable Frame frame;

    /**
     * Limits the null-view warning to once per instance.
     */
    private boolean nullViewWarned = false;

    @Override
    @NonNull
    String getName() {
        return "default";
    }

    @Override
    protected void prepareView(View view) {
        // The native side gets the real view size before the frame's output size is read.
        JNI.getBridge().setUnscaledDimensions(view.getWidth(), view.getHeight());
        frame = getFrame();
        // ARGB_8888 uses 4 bytes per pixel, which is why the direct buffer holds width times
        // height times 4 bytes.
        bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        //noinspection UnsafeDirectNativeBufferUsage
        buffer = ByteBuffer.allocateDirect(frame.width * frame.height * 4);
        Matrix scaleMatrix = new Matrix();
        // START scales uniformly and aligns top-left, keeping the aspect ratio: a 1080 by 1920
        // view in a 540 by 1080 frame is drawn at 0.5, leaving 120 rows blank.
        scaleMatrix.setRectToRect(
                new RectF(0, 0, view.getWidth(), view.getHeight()),
                new RectF(0, 0, frame.width, frame.height),
                Matrix.ScaleToFit.START
        );
        canvas.setMatrix(scaleMatrix);
        setSize(frame.width, frame.height);
    }

    @Override
    public boolean prepare(View view, @Nullable Rect clipBounds, @NonNull String path, int frameNumber) {
        if (view == null) {
            if (!nullViewWarned) {
                DebugLog.warnFormat(
                        "Can't capture from null view with default capture method");
                nullViewWarned = true;
            }
            return false;
        }

        super.prepare(view, clipBounds, path, frameNumber);

        try {
            long start = System.nanoTime();
            view.draw(canvas);
            DebugLog.addElapsedTime("captureMs", start);
        } catch (NullPointerException e) {
            // A drawing failure skips only this frame; its exception type is recorded as an
            // attribute.
            DebugLog.addStringAttributeStatic("error", "NullPointerException");
            DebugLog.warnFormat("Skipping frame due to NullPointerException");
            return false;
        } catch (IndexOutOfBoundsException e) {
            DebugLog.addStringAttributeStatic("error", "IndexOutOfBoundsException");
            DebugLog.warnFormat("Skipping frame due to IndexOutOfBoundsException");
            return false;
        } catch (RuntimeException e) {
            DebugLog.addStringAttributeStatic("error", "RuntimeException");
            DebugLog.addStringAttributeStatic("errorMessage", e.getMessage());
            DebugLog.warnFormat("Skipping frame due to RuntimeException: %s", DebugLog.stackTraceToString(e));
            return false;
        }

        // Copy the bitmap pixels into the direct buffer handed to the JNI layer
        bitmap.copyPixelsToBuffer(this.buffer);
        // copyPixelsToBuffer leaves the position at the end, so it is rewound for the native
        // reader to start at the first byte.
        this.buffer.rewind();

        long storeStart = System.nanoTime();
        FrameFormat sampling = FrameFormat.J420;
        JNI.getBridge().saveFrame(this.buffer, path, frameNumber, false, sampling);
        DebugLog.addElapsedTime("storeMs", storeStart);

        DebugLog.addStringAttributeStatic("sampling", sampling.name);

        return true;
    }

    /* Creates a new DefaultViewCapture.
    @param scaleFactor the scale of the captured frames, passed to the JNI layer. */
    public DefaultViewCapture(double scaleFactor) {
        // Passes the scale factor to the native layer when the capture is created.
        JNI.getBridge().initCapture(scaleFactor, null);
    }
}
