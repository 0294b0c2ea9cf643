/*
 * Builds the session-started analytics event, whose payload holds the session id and a deep link
 * trimmed by redactUrl. Links that normalizeShareUri accepts for the app Uri, and bare links with
 * no path beyond "/" and no query, are kept whole. Any other link keeps only its scheme and host,
 * and a null link gives a null field.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

class SessionStartedEvent extends AnalyticsEvent {
    public static SessionStartedEvent create(String id, @NonNull Uri appUri, @Nullable Uri deepLinkUrl) {
        return new SessionStartedEvent(id, appUri, deepLinkUrl);
    }

    private String redactUrl(@NonNull Uri appUri, @Nullable Uri deepLinkUrl) {
        if (deepLinkUrl == null) {
            return null;
        }

        if (MediaFiles.normalizeShareUri(appUri, deepLinkUrl) != null) {
            return deepLinkUrl.toString();
        }

        String scheme = deepLinkUrl.getScheme();
        String path = deepLinkUrl.getPath();
        boolean isSimpleUrl = (path == null || path.equals("/") || path.equals("")) && deepLinkUrl.getQuery() == null;
        if (isSimpleUrl) {
            return deepLinkUrl.toString();
        }

        if (DebugLog.isDebugEnabled()) {
            Log.d("Garlador", "Redacting details from potentially sensitive url: " + deepLinkUrl.toString());
        }

        String host = "";
        if (deepLinkUrl.getHost() != null) {
            host = deepLinkUrl.getHost();
        }

        // Without a scheme the result is host/<REDACTED>, or just /<REDACTED> when there is no
        // host either.
        if (scheme == null) {
            return String.format(Locale.ENGLISH, "%s/<REDACTED>", host);
        } else {
            return String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);
        }
    }

    private SessionStartedEvent(String id, @Nullable Uri appUri, @Nullable Uri deepLinkUrl) {
        super("session-started", id);
        String redacted = deepLinkUrl != null ? this.redactUrl(appUri, deepLinkUrl) : null;
        this.payload = new SessionStartedPayload(this, id, redacted);
    }
}
