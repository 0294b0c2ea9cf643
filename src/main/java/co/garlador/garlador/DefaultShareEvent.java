/*
 * The analytics event of a share that ended possibly completed: an app was chosen, or which one
 * cannot be known, but it reported no success.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

class DefaultShareEvent extends AnalyticsEvent {
    static AnalyticsEvent create(String sessionId, String shareId, @Nullable String channel) {
        DefaultShareEvent event = new DefaultShareEvent(sessionId);
        event.data.shareId = shareId;
        event.data.channel = channel;
        return event;
    }

    private DefaultShareEvent(String sessionId) {
        super("share-possibly-completed", sessionId);
    }
}
