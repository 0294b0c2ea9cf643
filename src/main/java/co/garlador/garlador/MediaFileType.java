/*
 * The media a recording is encoded to, with the file extension and MIME type of each. All files of
 * a recording's media live in its folder, under a subfolder named by the media's file id.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

enum MediaFileType {
    GIF(".gif", "image/gif"),
    MP4(".mp4", "video/mp4"),
    PNG(".png", "image/png");

    final String extension;
    final String mimeType;

    MediaFileType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    /**
     * The temporary file an encoder writes to.
     */
    @NonNull
    File getOutputFile(Context context, String recordingId, @Nullable String fileId) {
        return MediaFiles.getRecordingMediaFile(context, recordingId, fileId, extension, true);
    }

    /**
     * The finished media file.
     */
    @NonNull
    File getMediaFile(Context context, String recordingId, @Nullable String fileId) {
        return MediaFiles.getRecordingMediaFile(context, recordingId, fileId, extension, false);
    }

    /**
     * The media file to share, or null when the recording has no media id.
     */
    @Nullable
    File getFile(Context context, String recordingId, @Nullable String fileId) {
        return fileId == null ? null : getMediaFile(context, recordingId, fileId);
    }

    /**
     * MP4 needs a device encoder, which getEncoders only keeps when it works.
     */
    boolean isSupported(Context context) {
        if (this != MP4) {
            return true;
        }
        for (MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
            if (encoder instanceof Mp4Encoder) {
                return true;
            }
        }
        return false;
    }
}
