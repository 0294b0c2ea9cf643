/*
 * Holds a referral code as a user id and share id pair. When no usable user id was supplied, it
 * falls back to a user id stored in the app's preferences. The text form joins the two ids with no
 * separator, and equality and hashing both compare that text.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

public class ReferralCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;

    private final String shareId;


    @Override
    @NonNull
    public String toString() {
        return toString(false);
    }

    @Keep
    @NonNull
    public String toString(boolean pretty) {
        if (!pretty) {
            // Example: user id abcdefgh and share id x1 give abcdefghx1; a missing part
            // contributes nothing.
            return getUserId() + getShareId();
        }

        return String.format(
            Locale.ENGLISH,
            "ReferralCode(userId=\"%s\", shareId=\"%s\")",
            getUserId(), getShareId());
    }

    ReferralCode(@Nullable String userId, @Nullable String shareId) {
        // User ids shorter than 8 characters are dropped, so the stored preference value is used
        // in their place.
        this.userId = userId == null || userId.length() < 8 ? null : userId;
        this.shareId = shareId;
    }

    @Nullable
    private String loadUserId() {
        if (this.userId != null) {
            return this.userId;
        }

        return DependencyManager.getInstance().getPreferences().getString("garlador-referral-link", null);
    }

    boolean isValid() {
        return loadUserId() != null;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReferralCode that = (ReferralCode) o;

        // The user id may come from preferences, so two codes built with null or too-short ids
        // compare equal whenever their share ids match.
        return this.toString().equals(that.toString());
    }

    @Keep
    @NonNull
    public String getShareId() {
        return shareId == null ? "" : shareId;
    }

    @Keep
    @NonNull
    public String getUserId() {
        try {
            // Any RuntimeException from the lookup is reported and yields an empty id; isValid
            // makes the same lookup without this catch.
            String id = loadUserId();
            return id != null ? id : "";
        } catch (RuntimeException ex) {
            DebugLog.reportThrowable(ex);
            return "";
        }
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
