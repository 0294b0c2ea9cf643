/*
 * Runnable that sends one prepared share request on the owner's HTTP client and routes the outcome
 * back to the owner. A 2xx body is parsed as ShareResponse, handed to handleReferralCode, and the
 * share is then passed to notifyShares. Other status codes below 500 go to notifyShare,
 * while 5xx codes and I/O errors notify the owner's uploadListener if one is set. The debug action
 * opened at the start is finished and the response released on every path.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads a share.
 */
class ShareUploadTask implements Runnable {

    final Request request;
    final Share share;
    final long startNanos;
    final ApiClient owner;

    ShareUploadTask(ApiClient owner, long startNanos, Request request, Share share) {
        this.owner = owner;
        this.startNanos = startNanos;
        this.request = request;
        this.share = share;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("http");
        Response response = null;

        try {
            DebugLog.logQueueWait(this.startNanos);
            response = this.owner.client.newCall(this.request).execute();
            if (response.isSuccessful()) {
                ShareResponse shareResponse = null;
                try {
                    shareResponse = owner.gson.fromJson(response.body().charStream(), ShareResponse.class);
                } catch (JsonParseException e) {
                    DebugLog.logThrowableStatic(e);
                }

                // A malformed body is only logged: shareResponse stays null, so nothing is posted
                // and no listener is told.
                if (shareResponse != null) {
                    owner.handleReferralCode(shareResponse);
                    owner.notifyShares(Collections.singletonList(this.share));
                }
            } else {
                DebugLog.debugFormat("Failed to upload share, got %d", response.code());
                // isSuccessful covers only 2xx, so this branch also sees 1xx and 3xx codes, which
                // take the sendShareEvent path along with 4xx.
                if (response.code() < 500) {
                    owner.notifyShare(this.share);
                } else if (this.owner.uploadListener != null) {
                    this.owner.uploadListener.onUploadFailed();
                }
            }
        } catch (IOException e) {
            DebugLog.logThrowableStatic(e);
            DebugLog.warnFormat("Failed to submit share: %s", e.getMessage());
            if (this.owner.uploadListener != null) {
                this.owner.uploadListener.onUploadFailed();
            }
        } finally {
            MediaFiles.closeQuietly(response);
            DebugLog.finishAction();
        }
    }
}
