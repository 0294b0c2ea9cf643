/*
 * Turns a recording's list of frame image files into an H.264 MP4 file. Each frame file is decoded
 * to a bitmap and drawn onto the encoder's input surface with a timestamp taken from its frame
 * index. The encoder's output is drained into a muxer after every frame, and the muxer is created
 * only once the codec reports its output format. The first attempt asks for the best AVC profile
 * and level the device encoder lists; if that attempt yields no file, a second attempt runs with
 * the codec's default profile. Every attempt releases the surface, muxer and codec in its finally
 * block.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class Mp4Encoder extends MediaEncoder {
    /**
     * Wait for each output-buffer dequeue, in microseconds: half a second.
     */
    private static final int TIMEOUT_USEC = 500000;
    /**
     * Bitrate written to the format's KEY_BIT_RATE, in bits per second.
     */
    private static final int APPROX_BITRATE = 1000000;
    private static final String MIME = "video/avc";
    /**
     * The AVC profiles that createFormat may request. A capacity of 6 with load factor 1.0 holds
     * all six entries without resizing.
     */
    private static final Set<Integer> avcProfiles = new HashSet<>(6, 1.0F);

    static {
        avcProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        avcProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        avcProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        avcProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        avcProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        avcProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    /**
     * The codec and buffer fields are replaced on every encodeWithProfile attempt, and drainOutput
     * and release read them from there.
     */
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Indexed by the buffer index that dequeueOutputBuffer returns, so it is refreshed when the
     * codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers;
    @Nullable
    private MediaMuxer muxer;

    /**
     * Track that drainOutput adds to the muxer; it is valid only after INFO_OUTPUT_FORMAT_CHANGED.
     */
    private int trackIndex;
    @Nullable
    private EglWindowSurface windowSurface;
    @Nullable
    private volatile Recording recording;
    /**
     * Counts frames actually drawn, not frames read, so a frame that fails to decode leaves no gap
     * in the timestamps.
     */
    private int frameIndex;
    private long frameLoadTimeMs;
    /**
     * Cleared by createFormat when no profile was applied, so encode retries only when a custom
     * profile was really used.
     */
    private boolean useCustomProfile;

    /**
     * Asks the device codec list for an encoder matching the whole format, and falls back to the
     * first encoder registered for the MIME type when none matches.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaCodec createCodec(MediaFormat mediaFormat) throws IOException {
        // Before API 21 there is no codec list to ask, so the first AVC encoder is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return createAvcEncoder();
        }
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String name = list.findEncoderForFormat(mediaFormat);
        if (name == null) {
            return createAvcEncoder();
        }

        return MediaCodec.createByCodecName(name);
    }

    /**
     * The long literal makes the product 64-bit, so large indexes cannot overflow an int. Example:
     * index 3 at 30 fps gives 3 * 1e9 / 30 = 100,000,000 ns, or 100 ms.
     */
    private static long frameTimeNs(int index, int fps) {
        return index * 1000000000L / fps;
    }

    @NonNull
    @SneakyThrows
    MediaCodec createConfiguredCodec(@NonNull MediaFormat mediaFormat, int frameRate) {
        bufferInfo = new MediaCodec.BufferInfo();
        final MediaCodec codec;
        try {
            codec = createCodec(mediaFormat);
        } catch (IOException e) {
            throw new EncoderError("encode-h264", "Unable to create MediaCodec", e);
        }

        // The frame rate is set only after createCodec has looked up an encoder, so that lookup
        // matches a format without it.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception cause) {
            EncoderError error = new EncoderError("encode-h264", "Unable to configure codec", cause);
            // CodecException details exist only from API 23, so only then are the error code,
            // diagnostic and codec name attached to the report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cause instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) cause;
                error.addAttribute("code", codecException.getErrorCode());
                error.addAttribute("diagnostic", codecException.getDiagnosticInfo());
                error.addAttribute("codec", codec.getName());
            }

            // The codec that failed to configure is not kept anywhere release() could reach.
            codec.release();
            throw error;
        }

        return codec;
    }

    @Override
    @NonNull
    Handler createHandler() {
        return MediaFiles.createHandler("MP4Encoder");
    }

    /**
     * Handles one dequeue and returns true when encoding should stop, either at end of stream or
     * because the muxer could not be created. Returning false makes the caller's loop call it
     * again.
     */
    private boolean drainOutput(Context context) {
        int status = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
            status = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The muxer is created lazily here because addTrack needs the codec's final output
            // format, and it must be started before any writeSampleData call.
            File mp4File = getMediaFileType().getOutputFile(context, recording.getRecordingId(), recording.getFileId());
            try {
                muxer = new MediaMuxer(mp4File.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException e) {
                DebugLog.logException("MP4 output isn't supported on this device", e);
                return true;
            } catch (IOException e) {
                DebugLog.debugFormat("Error creating MP4 file: %s", DebugLog.stackTraceToString(e));
                return true;
            }
            trackIndex = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
            return false;
        } else if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
            DebugLog.logLine("Timed out waiting for OutputBuffer, requeueing");
            return false;
        }

        // Read after a buffers-changed re-dequeue, so the flags are those of the buffer in hand.
        boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

        // A negative status reaching this point, including a second non-buffer status after a
        // buffers-changed re-dequeue, is treated as fatal and surfaces as an EncodeException in
        // encodeWithProfile.
        if (status < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        // Codec config data is not written as a sample
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }

        // Position and limit frame exactly the sample's bytes, so the muxer reads offset through
        // offset + size.
        if (bufferInfo.size > 0) {
            ((Buffer) outputBuffers[status]).position(bufferInfo.offset);
            ((Buffer) outputBuffers[status]).limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(trackIndex, outputBuffers[status], bufferInfo);
        }

        // The buffer is always returned to the codec, even when nothing was written; otherwise the
        // codec runs out of output buffers.
        codec.releaseOutputBuffer(status, false);
        return endOfStream;
    }

    @NonNull
    MediaFormat createFormat(int width, int height, boolean useCustomProfile) throws EncoderError {
        MediaCodecInfo.CodecCapabilities capabilities = findAvcEncoderInfo().getCapabilitiesForType(MIME);
        int profile = -1;
        int level = -1;
        // Keeps the listed entry whose profile constant is highest, with that entry's level.
        // Example: if the encoder lists Baseline and High, High wins because its constant is
        // larger.
        if (useCustomProfile) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (avcProfiles.contains(profileLevel.profile) && profileLevel.profile > profile) {
                    profile = profileLevel.profile;
                    DebugLog.addIntAttributeStatic("mp4Profile", profile);
                    level = profileLevel.level;
                    DebugLog.addIntAttributeStatic("mp4Level", level);
                }
            }
        }

        // Both dimensions go through MediaFiles.alignTo16 before the format is built; surface
        // color format means frames arrive through an input surface, not byte buffers.
        MediaFormat format = MediaFormat.createVideoFormat(MIME, MediaFiles.alignTo16(width), MediaFiles.alignTo16(height));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, APPROX_BITRATE);

        // One second between I-frames
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (profile > -1 && level > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        } else {
            this.useCustomProfile = false;
        }

        return format;
    }

    /**
     * Decodes frame number frame, draws it at the next timestamp, and on the last frame holds the
     * image and signals end of input. It returns ERROR for an undecodable non-last frame, which
     * makes the loop skip draining for that turn.
     */
    private EncodeStatus encodeFrame(Context context, BitmapFactory.Options bitmapOptions, List<File> frameFiles, final int fps, int frame, Frame libFrame) {
        boolean isLastFrame = frame == frameFiles.size() - 1;
        File frameFile = frameFiles.get(frame);
        long now = System.nanoTime();
        Bitmap bitmap = DependencyManager
                .getInstance()
                .getBitmapFrameIO()
                .decodeFrame(frameFile.getAbsolutePath(), bitmapOptions, libFrame);

        // Decode time is summed across frames in milliseconds and reported after the loop.
        frameLoadTimeMs += (System.nanoTime() - now) / 1000000;
        if (bitmap == null) {
            DebugLog.logLine("Unable to decode frame to bitmap, skipping");
            if (isLastFrame) {
                codec.signalEndOfInputStream();
            }

            // An undecodable last frame still ends the stream, because end of input has just been
            // signalled.
            return isLastFrame
                    ? EncodeStatus.COMPLETE
                    : EncodeStatus.ERROR;
        }

        long presentationTimeNs = frameTimeNs(frameIndex, fps);
        FrameOverlay frameOverlay = recording.getLastFrameOverlay();
        Bitmap frameBitmap = isLastFrame && frameOverlay != null
                ? frameOverlay.addLastFrameOverlay(context, bitmap)
                : bitmap;

        // frameIndex advances only when the draw succeeds, so the next frame reuses this timestamp
        // after a failed draw.
        if (windowSurface.drawBitmap(frameBitmap, presentationTimeNs)) {
            ++frameIndex;
        }

        if (isLastFrame) {
            holdLastFrame(context, presentationTimeNs);
            codec.signalEndOfInputStream();
            return EncodeStatus.COMPLETE;
        }

        return EncodeStatus.INCOMPLETE;
    }

    @Override
    MediaFileType getMediaFileType() {
        return MediaFileType.MP4;
    }

    @Override
    @Nullable
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frameFiles) throws EncodeException {
        // A null result from the first attempt triggers one retry, but only if a profile and level
        // were actually set on the format.
        File file = encodeWithProfile(context, recording, frameFiles, true);
        if (file == null && useCustomProfile) {
            /*
             Retry without specifying the MediaCodecInfo.CodecProfileLevel set
            */
            DebugLog.addBooleanAttributeStatic("retry", true);
            DebugLog.logLine("Failed to encode with custom profile/level combination. Attempting again without these settings");
            file = encodeWithProfile(context, recording, frameFiles, false);
        }

        return file;
    }

    @Nullable
    private File encodeWithProfile(
            @NonNull Context context,
            @NonNull Recording recording,
            @NonNull List<File> frameFiles,
            boolean useCustomProfile
    ) throws EncodeException {
        // State is reset per attempt because the same instance runs a second attempt after a
        // failure.
        this.recording = recording;
        trackIndex = 0;
        frameIndex = 0;
        this.useCustomProfile = useCustomProfile;
        int fps = recording.getFrameRate();
        Frame libFrame = new Frame(0, 0);

        try {
            MediaFormat format = createFormat(recording.getWidth(), recording.getHeight(), useCustomProfile);
            codec = createConfiguredCodec(format, fps);
            Surface inputSurface = codec.createInputSurface();
            windowSurface = new EglWindowSurface(inputSurface);
            codec.start();
            File mp4File = getMediaFileType().getOutputFile(context, recording.getRecordingId(), recording.getFileId());
            // Any earlier output is removed before the muxer opens the same path.
            if (!MediaFiles.deleteFile(mp4File)) {
                DebugLog.logLine("Unable to delete previous MP4 file.");
            }

            // The EGL context must be current on this thread before encodeFrame draws.
            windowSurface.makeCurrent();
            BitmapFactory.Options bitmapOptions = createBitmapOptions(recording.getWidth(), recording.getHeight());
            int index = 0;
            EncodeStatus status = EncodeStatus.INCOMPLETE;
            outputBuffers = codec.getOutputBuffers();
            boolean done = false;
            // After COMPLETE no more frames are submitted, but draining repeats until the codec
            // emits end of stream or the muxer fails.
            while (!done) {
                if (status != EncodeStatus.COMPLETE) {
                    status = encodeFrame(context, bitmapOptions, frameFiles, fps, index, libFrame);
                    ++index;
                }

                if (status != EncodeStatus.ERROR) {
                    done = drainOutput(context);
                }
            }

            DebugLog.addIntAttributeStatic("failedFrames", frameFiles.size() - frameIndex);
            DebugLog.addLongAttributeStatic("frameLoadTimeMs", frameLoadTimeMs);
            // A file is returned only if at least one frame was drawn; null lets encode retry.
            return frameIndex > 0 ? mp4File : null;
        } catch (EncoderError error) {
            DebugLog.reportThrowable(error);
            return null;
        } catch (RuntimeException e) {
            DebugLog.logException("Exception during encoding", e);
            throw new EncodeException("Unknown error", e);
        } finally {
            libFrame.release();
            release();
        }
    }

    /**
     * Two more images are submitted after the last frame so the video lingers on it. With a delay
     * of 2000 and 30 fps: frameDelayNs = 1000 / 30 * 500000 = 33 * 500000 = 16,500,000 ns, and the
     * timestamps are last + 2,000,000,000 and that plus 16.5 ms.
     */
    private void holdLastFrame(Context context, long presentationTimeNs) {
        // The delay is treated as milliseconds; values below 1 add no extra images.
        if (recording.getLastFrameDelay() < 1) return;

        long frameDelayNs = 1000 / recording.getFrameRate() * 500000L;
        long nowNs = presentationTimeNs + recording.getLastFrameDelay() * 1000000L;
        // Draining between draws keeps output buffers free for the following surface frames.
        drainOutput(context);
        windowSurface.drawBitmap(null, nowNs);
        drainOutput(context);
        windowSurface.drawBitmap(null, nowNs + frameDelayNs);
        drainOutput(context);
    }

    @Override
    boolean hasEncodedMedia(@NonNull Context context, @NonNull String id, @Nullable String fileId) {
        File mediaFile = getMediaFileType().getMediaFile(context, id, fileId);

        // True only for an existing, non-empty file.
        return mediaFile.exists() && mediaFile.length() > 0;
    }

    private MediaCodec createAvcEncoder() throws IOException {
        return MediaCodec.createEncoderByType(MIME);
    }

    /**
     * Each resource is released in its own try block so a failure on one still lets the others be
     * released; the surface goes first, then the muxer, then the codec.
     */
    private void release() {
        if (windowSurface != null) {
            try {
                windowSurface.release();
            } catch (RuntimeException e) {
                DebugLog.logException("Caught exception trying to release input surface", e);
            }
        }

        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (RuntimeException e) {
                DebugLog.logException("Caught exception trying to release media muxer", e);
            }
        }

        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
                codec.release();
            } catch (RuntimeException e) {
                DebugLog.logException("Caught exception trying to release codec", e);
            }
        }
    }

    /**
     * Returns the first encoder in the device list that names the AVC MIME type, compared
     * case-insensitively, and records its name. Its capabilities drive profile selection in
     * createFormat.
     */
    @NonNull
    private MediaCodecInfo findAvcEncoderInfo() throws EncoderError {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) continue;

            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME)) {
                    DebugLog.addStringAttributeStatic("codec", info.getName());
                    return info;
                }
            }
        }

        throw new EncoderError("encode-h264", "Unable to get MediaCodecInfo");
    }
}
