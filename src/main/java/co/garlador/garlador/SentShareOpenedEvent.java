/*
 * Immutable notification event reporting that a share was opened by another user. It holds that
 * user's id, the event time, whether it was that user's first session, and the share when known.
 * Its text form prints the time in ISO format.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;

    @NonNull
    private final String receiverUserId;

    @NonNull
    private final Date date;

    @Nullable
    private final Share share;

    /**
     * Fields are stored as given; only the share may be null.
     */
    SentShareOpenedEvent(boolean isFirstSession, @NonNull String receiverUserId, @Nullable Share share, @NonNull Date date) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    @Override
    @NonNull
    @Keep
    public Date getCreatedAt() {
        return date;
    }

    @Keep
    @NonNull
    public String getReceiverUserId() {
        return receiverUserId;
    }

    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    @Override
    @NonNull
    public String toString() {
        // A new formatter is made on each call, so no DateFormat instance, which keeps mutable
        // state, is shared between calls.
        DateFormat df = new Iso8601DateFormat();

        return String.format(
                Locale.ENGLISH,
                        "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                        isFirstSession, receiverUserId, df.format(this.date), share);
    }
}
