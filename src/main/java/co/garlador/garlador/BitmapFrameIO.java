/*
 * Reads and writes frames through the JNI library. decodeFrame fills an ARGB_8888 bitmap from a
 * natively decoded frame. saveBitmap copies a bitmap's pixels into a buffer and writes them as a
 * numbered frame in a directory. options.inBitmap serves as the reuse slot between calls, so one
 * bitmap is recycled as long as the frame size stays the same.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;

class BitmapFrameIO {

    @Nullable
    Bitmap decodeFrame(@NonNull String path, @Nullable BitmapFactory.Options options, @NonNull Frame libFrame) {
        Frame frm = JNI.getBridge().readFrame(path, libFrame);
        if (frm == null) {
            return null;
        }
        // The caller's inBitmap is reused only when its size matches. Otherwise a new bitmap is
        // made and stored back into options for the next call.
        Bitmap buffer = options != null ? options.inBitmap : null;
        if (
            buffer == null ||
            buffer.getWidth() != frm.width ||
            buffer.getHeight() != frm.height
        ) {
            buffer = Bitmap.createBitmap(frm.width, frm.height, Bitmap.Config.ARGB_8888);
            if (options != null) {
                options.inBitmap = buffer;
            }
        }
        buffer.copyPixelsFromBuffer(frm.bytes);
        // Rewinds the buffer so the same native frame bytes can be read again on a later call.
        frm.bytes.rewind();

        return buffer;
    }

    boolean saveBitmap(@NonNull Bitmap bm, @NonNull File file) {
        return saveBitmap(bm, file, false);
    }

    boolean saveBitmap(@NonNull Bitmap bm, @NonNull File file, boolean compressed) {
        // The direct buffer is sized rowBytes × height. For example, a 640 × 480 ARGB_8888 bitmap
        // has 2,560 row bytes, giving 1,228,800 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bm.getRowBytes() * bm.getHeight());
        bm.copyPixelsToBuffer(byteBuffer);
        // The parent directory and the file name parsed as an integer give the directory and frame
        // number. A non-numeric name throws NumberFormatException.
        return writeFrame(byteBuffer, file.getParentFile().getAbsolutePath(), Integer.parseInt(file.getName()), compressed);
    }

    boolean writeFrame(ByteBuffer frame, @NonNull String directory, int frameNumber, boolean compressed) {
        byte[] array = frame.array();
        if (array.length == 0) {
            return false;
        }
        // Only a positive return from the native write counts as success.
        int result = JNI.getBridge().saveFrame(frame, directory, frameNumber, compressed, FrameFormat.J420);
        return result > 0;
    }
}
