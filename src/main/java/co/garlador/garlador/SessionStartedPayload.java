/*
 * Payload of a session-started event: the session id and the link that opened the app, already
 * redacted by the event.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class SessionStartedPayload {
    @SerializedName("sessionId")
    final String sessionId;

    @SerializedName("url")
    @Nullable
    final String url;

    SessionStartedPayload(SessionStartedEvent event, String id, @Nullable String redactedUrl) {
        this.sessionId = id;
        this.url = redactedUrl;
    }
}
