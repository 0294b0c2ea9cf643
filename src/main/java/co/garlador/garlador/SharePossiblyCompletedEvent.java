/*
 * The analytics event of a share that ended possibly completed: an app was chosen, or which one
 * cannot be known, but it reported no success.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class SharePossiblyCompletedEvent extends AnalyticsEvent {
    static AnalyticsEvent create(String sessionId, String shareId, @Nullable String channel) {
        SharePossiblyCompletedEvent event = new SharePossiblyCompletedEvent(sessionId);
        event.data.shareId = shareId;
        event.data.channel = channel;
        return event;
    }

    private SharePossiblyCompletedEvent(String sessionId) {
        super("share-possibly-completed", sessionId);
    }
}
