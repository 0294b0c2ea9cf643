/*
 * Encodes a single-frame recording as a PNG image: the last frame, with the last-frame overlay
 * drawn on it when one is set.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Encodes a recording as one PNG image made from its last frame. encode decodes that frame file
 * through the bitmap frame IO, draws the last-frame overlay on it when one is set, and writes it
 * at quality 100 to the temporary output file. hasEncodedMedia looks at the finished media file
 * instead. createHandler asks MediaFiles for a handler named PNGEncoder.
 */
class PngEncoder extends MediaEncoder {
    @Override
    MediaFileType getMediaFileType() {
        return MediaFileType.PNG;
    }

    @Override
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException {
        // An empty list has no last frame, so it fails here before indexing at size minus one.
        if (frames.isEmpty()) {
            throw new EncodeException("Recording without frames");
        }
        File last = frames.get(frames.size() - 1);
        Frame libFrame = new Frame(0, 0);
        Bitmap image;
        try {
            image = DependencyManager.getInstance().getBitmapFrameIO().decodeFrame(last.getAbsolutePath(), null, libFrame);
        } finally {
            // The frame is released whether decoding returns or throws.
            libFrame.release();
        }
        if (image == null) {
            throw new EncodeException("Unable to decode frame " + last.getPath());
        }
        FrameOverlay overlay = recording.getLastFrameOverlay();
        if (overlay != null) {
            image = overlay.addLastFrameOverlay(context, image);
        }
        File png = getMediaFileType().getOutputFile(context, recording.getRecordingId(), recording.getFileId());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(png);
            // compress can report failure by returning false without throwing, so that case gets
            // the same EncodeException as an IOException.
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new EncodeException("Unable to write PNG");
            }
        } catch (IOException e) {
            throw new EncodeException("Unable to write PNG", e);
        } finally {
            MediaFiles.closeQuietly(out);
        }
        return png;
    }

    @Override
    boolean hasEncodedMedia(@NonNull Context context, @NonNull String id, @Nullable String fileId) {
        // This is the finished file, not the output file encode writes, and a zero-length file
        // counts as not encoded.
        File png = getMediaFileType().getMediaFile(context, id, fileId);
        return png.exists() && png.length() > 0;
    }

    @NonNull
    @Override
    Handler createHandler() {
        return MediaFiles.createHandler("PNGEncoder");
    }
}
