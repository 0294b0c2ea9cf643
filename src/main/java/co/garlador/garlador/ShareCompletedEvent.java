/*
 * The analytics event of a share that ended completed: the app the player chose reported success.
 * The share is also marked as the one to follow, so the next sync comes sooner.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class ShareCompletedEvent extends AnalyticsEvent {
    static AnalyticsEvent create(String sessionId, String shareId, @Nullable String channel) {
        ShareCompletedEvent event = new ShareCompletedEvent(sessionId);
        event.data.shareId = shareId;
        event.data.channel = channel;
        event.options.best = shareId;
        return event;
    }

    private ShareCompletedEvent(String sessionId) {
        super("share-completed", sessionId);
    }
}
