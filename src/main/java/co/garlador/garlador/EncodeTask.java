/*
 * Encodes a recording for a share on an encoder's thread and uploads the result. Media that
 * already exist are uploaded as they are; otherwise the frames are encoded and the file is moved
 * into place, and when encoding fails the share's fallback image is used instead. With several
 * encoders at work, each waits for the others before uploading.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

class EncodeTask implements Runnable {
    /**
     * How long encoding waits for captures still queued on the recording thread.
     */
    private static final long CAPTURE_TIMEOUT_MILLIS = 5000;

    final MediaEncoder encoder;
    final Context context;
    final Recording recording;
    final long requestTs;
    final Share share;
    final ImmutableShareConfig config;
    @Nullable final CyclicBarrier barrier;
    final ApiClient apiClient;

    EncodeTask(MediaEncoder encoder, Context context, Recording recording, long requestTs, Share share,
               ImmutableShareConfig config, @Nullable CyclicBarrier barrier, ApiClient apiClient) {
        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.requestTs = requestTs;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.apiClient = apiClient;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("encode");
        try {
            DebugLog.logQueueWait(requestTs);
            MediaFileType format = encoder.getMediaFileType();
            DebugLog.addAttributeStatic("mediaType", format);
            String recordingId = recording.getRecordingId();
            String fileId = recording.getFileId();
            File media = format.getMediaFile(context, recordingId, fileId);
            if (!encoder.hasEncodedMedia(context, recordingId, fileId)) {
                List<File> frames = recording.finishAndGetFiles(CAPTURE_TIMEOUT_MILLIS);
                File encoded = null;
                try {
                    encoded = encoder.encode(context, recording, frames);
                } catch (EncodeException e) {
                    DebugLog.logThrowableStatic(e);
                }
                if (encoded != null) {
                    encoder.saveWithEncoder(context, encoded, recordingId, fileId);
                } else {
                    encoder.writeFallbackImage(context, config);
                    media = null;
                }
            }
            encoder.awaitOtherEncoders(barrier);
            if (media != null) {
                apiClient.uploadMedia(context, format, media, share);
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }
}
