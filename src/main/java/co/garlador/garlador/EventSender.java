/*
 * Posts one batch of analytics events on the calling thread and decides their fate from the
 * outcome. 5xx responses and I/O errors hand the batch back to apiClient.requeue. A 2xx body is
 * parsed as a ShareLinkResponse and passed to handleShareResponse, and the sent batch schedules the
 * next sync. 3xx and 4xx responses drop the batch.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

class EventSender implements Runnable {
    final ApiClient apiClient;
    final long startedAt;
    final Request request;
    final List events;

    EventSender(ApiClient apiClient, long startedAt, Request request, List events) {
        this.apiClient = apiClient;
        this.startedAt = startedAt;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("http");
        Response response = null;

        try {
            DebugLog.logQueueWait(startedAt);
            response = apiClient.client.newCall(request).execute();
            // Server errors put the events back; other failures drop them
            if(response.code() >= 500) {
                apiClient.requeue(events);
            } else if (response.code() < 300) {
                ShareLinkResponse json = null;
                // A body that fails to parse is only logged; the events are not requeued because
                // the server already accepted them.
                try {
                    json = apiClient.gson.fromJson(response.body().charStream(), ShareLinkResponse.class);
                } catch (JsonParseException e) {
                    DebugLog.logThrowableStatic(e);
                }
                if (json != null) {
                    apiClient.handleShareResponse(json);
                }
                apiClient.onEventsSent(events);
            }
        } catch(IOException e) {
            DebugLog.logThrowableStatic(e);
            // No status code was received on this path, so the batch counts as unsent and is
            // requeued before the warning is logged.
            apiClient.requeue(events);
            DebugLog.warnFormat("Failed to send events: %s",  e.getMessage());
        } finally {
            MediaFiles.closeQuietly(response);
            DebugLog.finishAction();
        }
    }
}
