/*
 * The analytics event of a share that ended dismissed: the chooser closed without the player
 * choosing an app.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class NoChannelShareEvent extends AnalyticsEvent {
    static AnalyticsEvent create(String sessionId, String shareId, @Nullable String channel) {
        NoChannelShareEvent event = new NoChannelShareEvent(sessionId);
        event.data.shareId = shareId;
        event.data.channel = channel;
        return event;
    }

    private NoChannelShareEvent(String sessionId) {
        super("share-dismissed", sessionId);
    }
}
