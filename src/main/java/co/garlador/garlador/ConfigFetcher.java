/*
 * Fetches share settings with a GET on url through apiClient.cacheClient and parses the body as a
 * ShareSettingsResponse. The results go to apiClient.cacheListener, all on the calling
 * thread inside an "http" debug action.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

class ConfigFetcher implements Runnable {
    final ApiClient apiClient;
    final long startedAt;
    final String url;

    ConfigFetcher(ApiClient apiClient, long startedAt, String url) {
        this.apiClient = apiClient;
        this.startedAt = startedAt;
        this.url = url;
    }

    @Override
    public void run() {
        DebugLog.startMediumPriorityAction("http");
        Response response = null;
        try {
            DebugLog.logQueueWait(startedAt);
            Request request = new Request.Builder().url(url).get().build();
            response = apiClient.cacheClient.newCall(request).execute();
            // The status code is not checked: any body is parsed, and a parse failure is only
            // logged and leaves the listener untouched.
            ShareSettingsResponse json = null;
            try {
                json = apiClient.gson.fromJson(response.body().charStream(), ShareSettingsResponse.class);
            } catch(JsonParseException e) {
                DebugLog.logThrowableStatic(e);
            }
            if (json != null && apiClient.cacheListener != null) {
                // dataList is passed even when null, while setSimpleSharing is called only when
                // the reply contains simpleSharing.
                apiClient.cacheListener.setShareBehaviors(json.dataList);
                if (json.simpleSharing != null) {
                    apiClient.cacheListener.setSimpleSharing(json.simpleSharing);
                }
            }
        } catch (IOException e) {
            DebugLog.logThrowableStatic(e);
        } finally {
            MediaFiles.closeQuietly(response);
            DebugLog.finishAction();
        }
    }
}
