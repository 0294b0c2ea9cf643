/*
 * Fetches share records for a queue of ids from the server's shares endpoint, sending at most 25
 * ids in each GET request. Each successful JSON response is parsed into a SharesResponse. Its
 * notifications are collected as first-opened shares and its shares as pending shares, across all
 * batches. Whatever was collected, even after an I/O failure part way through, is passed to the
 * ApiClient and then delivered to the callback in a FetchResult. The debug action opened at the
 * start is always finished at the end.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;

class ShareFetchTask implements Runnable {
    final ApiClient apiClient;
    final long startTime;
    /**
     * run drains this queue: ids are removed from it as batches are formed, and the remaining
     * queue itself becomes the last batch.
     */
    final Queue pendingIds;
    final Garlador.ShareCallback callback;

    ShareFetchTask(ApiClient apiClient, long startTime, Queue pendingIds, Garlador.ShareCallback callback) {
        this.apiClient = apiClient;
        this.startTime = startTime;
        this.pendingIds = pendingIds;
        this.callback = callback;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("http");

        ArrayList firstOpenShares = new ArrayList();
        ArrayList pendingShares = new ArrayList();

        try {
            DebugLog.logQueueWait(startTime);

            // Split the ids into batches of at most 25
            Collection<String> remainingIds = pendingIds;
            // This only presizes the batch list. With 60 ids the loop takes two batches of 25,
            // leaving 10 in the queue, which is added as the third batch.
            int totalBatches = (int) Math.ceil(remainingIds.size() / 25f);
            List<Collection<String>> batchedIds = new ArrayList<>(totalBatches);
            while (remainingIds.size() > 25) {
                Queue groupedIds = new ArrayDeque<>(25);
                for (int i = 0; i < 25; i++) {
                    groupedIds.add(pendingIds.remove());
                }
                batchedIds.add(groupedIds);
                remainingIds = pendingIds;
            }
            // The queue is added even when it is empty, so zero ids still produce one request.
            batchedIds.add(pendingIds);

            // Fetch the shares of each batch
            for (Collection<String> shareIds : batchedIds) {
                // The cast holds because every batch is a Queue: either an ArrayDeque made above
                // or the pendingIds queue itself.
                String query = "?ids=" + MediaFiles.joinWithSeparator((Queue<String>) shareIds, ",");
                Request request = new Request.Builder()
                        .url(apiClient.baseUrl + "/shares" + query)
                        .get()
                        .build();

                SharesResponse result = null;
                Response resp = null;
                try {
                    resp = apiClient.client.newCall(request).execute();
                    if (resp.isSuccessful()) {
                        try {
                            // A parse error leaves result null, so that batch adds nothing but
                            // later batches still run.
                            result = apiClient.gson.fromJson(resp.body().charStream(), SharesResponse.class);
                        } catch (JsonParseException e) {
                            DebugLog.logThrowableStatic(e);
                        }
                        if (result != null && result.notifications != null) {
                            firstOpenShares.addAll(result.notifications);
                        }
                        if (result != null && result.shares != null) {
                            pendingShares.addAll(result.shares);
                        }
                    }
                } finally {
                    // The response is closed whether or not it succeeded or parsed; batches with a
                    // non-success status are skipped without logging.
                    MediaFiles.closeQuietly(resp);
                }
            }
        } catch (IOException e) {
            // An IOException from any batch stops the remaining batches, but shares from earlier
            // batches are still delivered by the finally block.
            DebugLog.logThrowableStatic(e);
            DebugLog.warnFormat("Failed to update shares: %s", e.getMessage());
            if (apiClient.uploadListener != null) {
                apiClient.uploadListener.onUploadFailed();
            }
        } finally {
            // This runs on success and failure alike, so the callback always receives a result,
            // possibly an empty one.
            apiClient.handleShareOpened(firstOpenShares);
            apiClient.notifyShares(pendingShares);

            MediaFiles.postToHandler(callback, new FetchResult(ShareFetchTask.this, pendingShares));
            DebugLog.finishAction();
        }
    }
}
