/*
 * A share link that opened the app: the link's path within the app and the referral code it
 * carried, if any.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class LinkClickedEvent {
    @NonNull
    private final Uri url;

    @Nullable
    private final ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)",
                url, referralCode != null ? referralCode.toString(true) : null);
    }
}
