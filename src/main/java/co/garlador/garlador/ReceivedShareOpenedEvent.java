/*
 * Immutable notification event reporting that this device was opened from a share that another
 * user sent. It holds that user's id, the event time, whether it was this device's first session,
 * and the share when known. Its text form prints the time in ISO format.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;

    @NonNull
    private final String senderUserId;

    @NonNull
    private final Date date;

    @Nullable
    private final Share share;

    ReceivedShareOpenedEvent(boolean isFirstSession, @NonNull String senderUserId, @Nullable Share share, @NonNull Date date) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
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
    public String getSenderUserId() {
        return senderUserId;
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
        DateFormat df = new Iso8601DateFormat();

        return String.format(
                Locale.ENGLISH,
                "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, senderUserId, df.format(this.date), share);
    }
}
