/*
 * Accepts only the first 25 shares it is asked about. The count rises on every call, accepted or
 * not, and is never reset, so calls from the 26th onward return false.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

/** Limits the number of shares. */
class ShareLimitFilter implements Garlador.ShareFilter {

    static final int SHARE_LIMIT = 25;

    int count;
    final SharingManager manager;

    ShareLimitFilter(SharingManager manager) {
        this.manager = manager;
        this.count = 0;
    }

    @Override
    public boolean accept(@NonNull Share share) {
        boolean accept = this.count < SHARE_LIMIT;
        this.count++;
        return accept;
    }
}
