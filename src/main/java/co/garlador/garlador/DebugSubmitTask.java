/*
 * Sends one prepared debug-data request on the calling thread, timing it as an "http" debug
 * action. When the upload fails or gets a non-success reply, it logs the raw blob so the data can
 * still be sent by hand.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

class DebugSubmitTask implements Runnable {
    final ApiClient apiClient;
    final long startedAt;
    final Request request;
    final String blob;

    DebugSubmitTask(ApiClient apiClient, long startedAt, Request request, String blob) {
        this.apiClient = apiClient;
        this.startedAt = startedAt;
        this.request = request;
        this.blob = blob;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("http");
        Response response = null;
        boolean submitted = false;
        try {
            // Records how long the task waited since startedAt, the time passed in at construction.
            DebugLog.logQueueWait(startedAt);
            response = apiClient.client.newCall(request).execute();
            if (response.isSuccessful()) {
                DebugLog.warnFormat("Debug data submitted successfully");
                submitted = true;
            }
        } catch(IOException e) {
            DebugLog.logThrowableStatic(e);
        } finally {
            // Runs on every path, including a null response after an IOException, so the action is
            // always finished.
            MediaFiles.closeQuietly(response);
            DebugLog.finishAction();
        }
        // Logged after the action has finished
        if (!submitted) {
            DebugLog.warnToLogcat("Failed to submit debug data to Garlador, you can submit the following blob manually: %s", blob);
        }
    }
}
