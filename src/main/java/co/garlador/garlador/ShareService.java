/*
 * Turns a share into an analytics event. createShareEvent picks the event type, and dispatchShare
 * queues the event and, when a listener is set, posts a ShareListenerNotifier to it through a
 * callback handler. setListener installs a fresh handler for every non-null listener.
 */
package co.garlador.garlador;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ShareService {
    private final EventQueue eventQueue;
    private final SharingManager sharingManager;
    private final IdProvider idProvider;
    volatile EventListener listener;

    ShareService() {
        DependencyManager dependencies = DependencyManager.getInstance();
        this.eventQueue = dependencies.getEventQueue();
        this.sharingManager = dependencies.getSharingManager();
        this.idProvider = dependencies.getIdProvider();
    }

    @NonNull
    private AnalyticsEvent createShareEvent(boolean completed, String shareId, String sessionId) {
        // The pending channel is read and then cleared, so each channel set on the sharing manager
        // tags exactly one share.
        String channel = this.sharingManager.getChannel();
        this.sharingManager.setChannel(null);
        if (completed) {
            return ShareCompletedEvent.create(sessionId, shareId, channel);
        } else {
            boolean noChannel = channel == null || channel.isEmpty();
            // E.g. an uncompleted share on API 22 with no channel gives ShareDismissedEvent; on API
            // 21, or with a channel set, it gives SharePossiblyCompletedEvent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && noChannel) {
                return ShareDismissedEvent.create(sessionId, shareId, channel);
            } else {
                return SharePossiblyCompletedEvent.create(sessionId, shareId, channel);
            }
        }
    }

    void setListener(@Nullable EventListener listener) {
        if (listener != null) {
            AppCallback.callbackHandler.set(MediaFiles.createCallbackHandler("ShareListener"));
        }
        this.listener = listener;
    }

    void dispatchShare(boolean completed, String shareId) {
        AnalyticsEvent analyticsEvent = this.createShareEvent(completed, shareId, this.idProvider.getId());
        this.eventQueue.enqueue(analyticsEvent);
        // The event is queued whether or not a listener exists.
        if (this.listener == null) {
            return;
        } else {
            MediaFiles.postToHandler(this.listener, new ShareListenerNotifier(this, analyticsEvent));
        }
    }
}
