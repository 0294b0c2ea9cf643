/*
 * Encodes a recording's frame files into a GIF through GifWriter and the native library, using
 * BitmapFrameIO to decode each frame into one reused bitmap. With the dynamic color table, a first
 * pass feeds every third frame to the writer, plus the last frame with its overlay drawn on it. A
 * second pass then adds every frame with a delay, drawing the overlay on the last one. Both passes
 * share a single ByteBuffer of 4 × width × height bytes. The GIF file is returned only if at least
 * one frame was added and the writer finished.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GifEncoder extends MediaEncoder {
    private final BitmapFrameIO bitmapDecoder = DependencyManager.getInstance().getBitmapFrameIO();

    @Override
    MediaFileType getMediaFileType() {
        return MediaFileType.GIF;
    }

    @Override
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException {
        int width = recording.getWidth();
        int height = recording.getHeight();
        // This allows four bytes per pixel for ARGB_8888; for example, 320 × 240 gives 307,200
        // bytes. A zero width or height makes the size zero.
        int frameBufSz = 4 * width * height;

        if (frameBufSz == 0) {
            throw new EncodeException("Recording without dimensions");
        }

        ByteBuffer frameBuffer = ByteBuffer.allocate(frameBufSz);
        BitmapFactory.Options options = createBitmapOptions(width, height);
        File gifFile = getMediaFileType().getOutputFile(context, recording.getRecordingId(), recording.getFileId());
        GifWriter writer = new GifWriter(width, height, gifFile.getPath());
        FrameOverlay overlay = recording.getLastFrameOverlay();
        // One native frame object is reused for every decode and is released in the finally block.
        Frame libFrame = new Frame(0, 0);
        int successful;

        try {
            // Prepare dynamic color table
            if (writer.colorTable == GifColorTable.DYNAMIC) {
                long firstPassStart = System.nanoTime();
                int lastFrame;
                // With an overlay, the last frame is left out of the sampling loop and analyzed
                // separately below, with the overlay drawn on it.
                if (overlay != null) {
                    lastFrame = frames.size() - 1;
                } else {
                    lastFrame = frames.size();
                }
                // The loop samples every third frame: with 10 frames and no overlay, indices 0, 3,
                // 6 and 9 are analyzed.
                for (int i = 0; i < lastFrame; i += 3) {
                    byte[] frame = loadFrameBytes(frames.get(i), frameBuffer, options, libFrame);
                    if (frame != null) {
                        // The one-argument addFrame passes no delay and is used only in this color
                        // table pass.
                        writer.addFrame(frame);
                        DebugLog.debugFormat("Analyzed frame %d", i);
                    }
                }
                long lastFrameStart = System.nanoTime();
                if (overlay != null) {
                    File lastFrameFile = frames.get(frames.size() - 1);
                    Bitmap lastFrameBitmap = bitmapDecoder.decodeFrame(lastFrameFile.getAbsolutePath(), options, libFrame);
                    if (lastFrameBitmap == null) {
                        DebugLog.warnFormat("Could not decode last frame %s in gif, skipping analysis");
                        DebugLog.addStringAttributeStatic("degraded", "last-frame-failed-analysis");
                    } else {
                        Bitmap overlaidBitmap = overlay.addLastFrameOverlay(context, lastFrameBitmap);
                        writer.addFrame(bitmapToBytes(frameBuffer, overlaidBitmap));
                    }
                }
                // lastFrameStart marks the start of the last-frame analysis, and firstPassStart the
                // start of the whole first pass.
                DebugLog.addElapsedTime("lastFrameAnalyzeMs", lastFrameStart);
                DebugLog.addElapsedTime("gifFirstPassMs", firstPassStart);
            }

            // Encode every frame, the last one with its overlay
            int frameDelay = 1000 / recording.getFrameRate();
            successful = 0;
            for (int i = 0; i < frames.size(); i++) {
                File file = frames.get(i);
                Bitmap frameBitmap = bitmapDecoder.decodeFrame(file.getAbsolutePath(), options, libFrame);
                if (frameBitmap == null) {
                    DebugLog.debugFormat("Could not decode frame %s in gif, skipping", file.getPath());
                } else {
                    // The last index gets the recording's last-frame delay even when no overlay is
                    // set.
                    boolean isLastFrame = i == frames.size() - 1;
                    if (isLastFrame && overlay != null) {
                        frameBitmap = overlay.addLastFrameOverlay(context, frameBitmap);
                    }
                    int delay = isLastFrame ? recording.getLastFrameDelay() : frameDelay;
                    // A RuntimeException from one frame is logged and that frame is skipped, so it
                    // counts as failed.
                    try {
                        writer.addFrame(bitmapToBytes(frameBuffer, frameBitmap), delay);
                        successful++;
                    } catch (RuntimeException e) {
                        DebugLog.debugFormat("Failed to add frame to gif: %s", DebugLog.stackTraceToString(e));
                    }

                }
            }
        } finally {
            // The native frame is released even if decoding throws. The writer is finished only
            // after a normal exit from the loop.
            libFrame.release();
        }
        // failedFrames counts frames that could not be decoded or could not be added.
        DebugLog.addIntAttributeStatic("failedFrames", frames.size() - successful);
        boolean finished = writer.finish();
        DebugLog.addBooleanAttributeStatic("success", finished);
        // Null means failure: either no frame was added or finish reported a negative size.
        return (successful >= 1 && finished) ? gifFile : null;
    }

    @Override
    boolean hasEncodedMedia(@NonNull Context context, @NonNull String id, @Nullable String fileId) {
        File mp4File = MediaFileType.MP4.getMediaFile(context, id, fileId);
        // An existing non-empty MP4 takes precedence, so this returns false even if a GIF also
        // exists.
        if (mp4File.exists() && mp4File.length() > 0) {
            return false;
        }
        File gifMediaFile = getMediaFileType().getMediaFile(context, id, fileId);
        return gifMediaFile.exists() && gifMediaFile.length() > 0;
    }

    private byte[] loadFrameBytes(@NonNull File file, @NonNull ByteBuffer frameBuffer, @NonNull BitmapFactory.Options options, @NonNull Frame libFrame) {
        Bitmap frame = bitmapDecoder.decodeFrame(file.getAbsolutePath(), options, libFrame);
        if (frame == null) {
            DebugLog.debugFormat("Failed to load frame %s", file.getPath());
            return null;
        }
        return bitmapToBytes(frameBuffer, frame);
    }

    private byte[] bitmapToBytes(@NonNull ByteBuffer frameBuffer, @NonNull Bitmap bitmap) {
        frameBuffer.rewind();
        // The buffer is rewound first so each copy starts at its beginning. The returned array is
        // the buffer's backing array, so the next call overwrites it; the writer must use it
        // before then.
        bitmap.copyPixelsToBuffer(frameBuffer);
        return frameBuffer.array();
    }

    @NonNull
    @Override
    Handler createHandler() {
        return MediaFiles.createHandler("GIFEncoder");
    }
}
