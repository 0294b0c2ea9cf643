/*
 * Turns referral callbacks into a logged "notification" debug action and, when an event listener
 * exists, a notifier runnable posted to it through MediaFiles.postToHandler. The linkClicked flag
 * ties onLinkClicked to onReceivedShareOpened: a first-session share open adds a link-click
 * notification only if no real click came first. saveReferralLink stores the code in
 * referralCodeStore and in shared preferences. setUserIdListener reads that preference, so a
 * listener registered after a save is answered at once, while one registered before waits for the
 * next save.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ReferralEventHandler implements ReferralListener {
    /**
     * When null, every event is still logged but nothing is posted.
     */
    @Nullable
    final EventListener eventListener;
    /**
     * Guarded by listenerLock; set only when no stored code exists yet, and a later call replaces
     * it.
     */
    @Nullable
    Garlador.OnUserIdReceivedListener userIdListener;
    final Object listenerLock = new Object();
    /**
     * Set by onLinkClicked and never cleared, so any earlier click suppresses the synthesized
     * first-session link click for this handler's lifetime.
     */
    private boolean linkClicked = false;
    @NonNull
    private final ReferralCodeStore referralCodeStore;
    @NonNull
    private final SharedPreferences prefs;

    public void onLinkClicked(LinkClickedEvent linkClickedEvent) {
        linkClicked = true;
        // Logging comes before the listener check so clicks are recorded even without a listener.
        logLinkClicked(linkClickedEvent);
        if (eventListener == null) {
            return;
        }
        MediaFiles.postToHandler(eventListener, new LinkClickedNotifier(this, linkClickedEvent));
    }

    @Override
    public void onReceivedShareOpened(ReceivedShareOpenedEvent receivedShareOpenedEvent) {
        logReceivedShareOpened(receivedShareOpenedEvent);
        if (eventListener == null) {
            return;
        }
        MediaFiles.postToHandler(eventListener, new ReceivedShareOpenedNotifier(this, receivedShareOpenedEvent));
        Share share = receivedShareOpenedEvent.getShare();
        // A first session opened from a share also counts as a link click, unless one was already reported
        if (receivedShareOpenedEvent.isFirstSession() && share != null && !linkClicked) {
            // Built from the share's own URL and referral code, so the listener gets the same
            // shape of event as a real click.
            final LinkClickedEvent linkClickedEvent = new LinkClickedEvent(share.getUrl(), share.getReferralCode());
            MediaFiles.postToHandler(eventListener, new FirstSessionLinkClickedNotifier(this, linkClickedEvent));
        }
    }

    @Override
    public void onSentShareOpened(SentShareOpenedEvent sentShareOpenedEvent) {
        logSentShareOpened(sentShareOpenedEvent);
        if (eventListener == null) {
            return;
        }
        MediaFiles.postToHandler(eventListener, new SentShareOpenedNotifier(this, sentShareOpenedEvent));
    }

    @Override
    public void saveReferralLink(@NonNull String code) {
        referralCodeStore.setCode(code);
        // Same key that setUserIdListener reads; apply() writes to disk asynchronously, but later
        // reads through the same SharedPreferences object see the value at once.
        prefs.edit().putString("garlador-referral-link", code).apply();
        synchronized (listenerLock) {
            if (userIdListener == null) return;
            // The listener is kept after posting, so each later save notifies it again.
            MediaFiles.postToHandler(userIdListener, new UserIdNotifier(this, code));
        }
    }

    /**
     * With a stored code the listener is called synchronously on the caller's thread and not kept;
     * otherwise it is kept until saveReferralLink posts to it.
     */
    void setUserIdListener(@NonNull Garlador.OnUserIdReceivedListener listener) {
        // The read and the keeping of the listener hold the lock that a save posts under, so a
        // code saved in between reaches the listener either way.
        synchronized (listenerLock) {
            String userId = prefs.getString("garlador-referral-link", null);
            DebugLog.addBooleanAttributeStatic("localUserId", userId != null);
            if (userId != null) {
                listener.onUserIdReceived(userId);
            } else {
                userIdListener = listener;
            }
        }
    }

    private void logLinkClicked(LinkClickedEvent linkClickedEvent) {
        // Each log method finishes its action in finally, so a failing attribute call never leaves
        // the action open.
        DebugLog.startActionWithRate("notification", 1);
        try {
            DebugLog.addStringAttributeStatic("type", "link-clicked");
            DebugLog.addAttributeStatic("url", linkClickedEvent.getUrl());
            DebugLog.addAttributeStatic("referralCode", linkClickedEvent.getReferralCode());
            DebugLog.addBooleanAttributeStatic("hasListener", this.eventListener != null);
        } finally {
            DebugLog.finishAction();
        }
    }

    private void logReceivedShareOpened(ReceivedShareOpenedEvent receivedShareOpenedEvent) {
        DebugLog.startActionWithRate("notification", 1);
        try {
            DebugLog.addStringAttributeStatic("type", "received-share-opened");
            DebugLog.addStringAttributeStatic("createdAt", MediaFiles.formatDate(receivedShareOpenedEvent.getCreatedAt()));
            DebugLog.addBooleanAttributeStatic("isFirstSession", receivedShareOpenedEvent.isFirstSession());

            Share share = receivedShareOpenedEvent.getShare();
            // URL and referral code are logged only when the event carries a share.
            if (share != null) {
                DebugLog.addAttributeStatic("url", share.getUrl());
                DebugLog.addAttributeStatic("referralCode", share.getReferralCode());
            }
            DebugLog.addStringAttributeStatic("senderUserId", receivedShareOpenedEvent.getSenderUserId());
            DebugLog.addBooleanAttributeStatic("hasListener", this.eventListener != null);
        } finally {
            DebugLog.finishAction();
        }
    }

    private void logSentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent) {
        DebugLog.startActionWithRate("notification", 1);
        try {
            DebugLog.addStringAttributeStatic("type", "sent-share-opened");
            DebugLog.addStringAttributeStatic("createdAt", MediaFiles.formatDate(sentShareOpenedEvent.getCreatedAt()));
            DebugLog.addBooleanAttributeStatic("isFirstSession", sentShareOpenedEvent.isFirstSession());
            Share share = sentShareOpenedEvent.getShare();
            if (share != null) {
                DebugLog.addAttributeStatic("url", share.getUrl());
                DebugLog.addAttributeStatic("referralCode", share.getReferralCode());
            }
            DebugLog.addStringAttributeStatic("receiverUserId", sentShareOpenedEvent.getReceiverUserId());
            DebugLog.addBooleanAttributeStatic("hasListener", this.eventListener != null);
        } finally {
            DebugLog.finishAction();
        }
    }

    ReferralEventHandler(@NonNull ReferralCodeStore referralCodeStore, @NonNull SharedPreferences prefs, @Nullable EventListener eventListener) {
        this.referralCodeStore = referralCodeStore;
        this.prefs = prefs;
        this.eventListener = eventListener;
    }
}
