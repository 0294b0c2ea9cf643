/*
 * One analytics event as it is sent to the API's /events endpoint and spooled to the event queue
 * file: its name, the session it belongs to, when it happened and the host app's version, plus
 * optional data (the share channel and its app version, or the share it concerns), options and a
 * payload. Gson writes and reads every field, so a spooled event is sent as it was made.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class AnalyticsEvent {
    /**
     * The host app's version, set once by Garlador's constructor and stamped on every later event.
     */
    @Nullable private static volatile String appVersion;

    @SerializedName("name")
    final String name;

    @SerializedName("sessionId")
    final String sessionId;

    @SerializedName("createdAt")
    final Date createdAt = MediaFiles.now();

    @SerializedName("appVersion")
    final String version = appVersion;

    @SerializedName("data")
    final Data data = new Data();

    @SerializedName("options")
    final Options options = new Options();

    @SerializedName("payload")
    Object payload;

    AnalyticsEvent(@NonNull String name, @NonNull String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
    }

    static void setAppVersion(@Nullable String version) {
        appVersion = version;
    }

    static class Data {
        @SerializedName("channel")
        String channel;

        @SerializedName("channelVersion")
        String channelVersion;

        @SerializedName("shareId")
        String shareId;
    }

    static class Options {
        /**
         * Id of a share worth following closely; the next sync comes sooner when one is set.
         */
        @SerializedName("best")
        String best;
    }
}
