/*
 * Uploads one media file for a share as a POST to the API's /gifs path, with the share's referral
 * id and media id in the query. The body's content type is the format's MIME type. An I/O failure
 * or a server error (5xx) is handed back to the client through notifyUpload. The local file is
 * deleted and the response closed whatever the outcome.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class MediaUpload implements Runnable {
    final ApiClient client;
    final long startTime;
    final Share share;
    final MediaFileType mediaType;
    final File file;

    MediaUpload(ApiClient client, long startTime, Share share, MediaFileType mediaType, File file) {
        this.client = client;
        this.startTime = startTime;
        this.share = share;
        this.mediaType = mediaType;
        this.file = file;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("http");

        Response response = null;
        try {
            DebugLog.logQueueWait(startTime);
            final String refId = share.getReferralShareId();
            final String mediaId = share.getMediaId();
            final String path = "/gifs?shareId=" + refId +
                    "&mediaId=" + mediaId;
            final Request upload = new Request.Builder()
                .url(client.baseUrl + path)
                .post(RequestBody.create(MediaType.parse(mediaType.mimeType), file))
                .build();

            response = client.client.newCall(upload).execute();

            // Only 5xx responses are reported back. A failed 4xx response is neither logged nor
            // passed to notifyUpload.
            if (!response.isSuccessful() && response.code() >= 500) {
                DebugLog.debugFormat("Failed to upload media, got %d", response.code());
                client.notifyUpload(file, share);
            }
        } catch (IOException e) {
            DebugLog.logThrowableStatic(e);
            DebugLog.warnFormat("Failed to upload media: %s", e.getMessage());
            client.notifyUpload(file, share);
        } finally {
            // The file is deleted in every outcome, including after notifyUpload has been called.
            if (!file.delete()) {
                DebugLog.debugFormat("Failed to delete upload file: %s", file.getAbsolutePath());
            }
            MediaFiles.closeQuietly(response);
            DebugLog.finishAction();
        }
    }
}
