/*
 * The analytics event of a share that ended dismissed: the chooser closed without the player
 * choosing an app.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class ShareDismissedEvent extends AnalyticsEvent {
    static AnalyticsEvent create(String sessionId, String shareId, @Nullable String channel) {
        ShareDismissedEvent event = new ShareDismissedEvent(sessionId);
        event.data.shareId = shareId;
        event.data.channel = channel;
        return event;
    }

    private ShareDismissedEvent(String sessionId) {
        super("share-dismissed", sessionId);
    }
}
