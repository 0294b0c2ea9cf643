/*
 * Share callback that does not call the wrapped callback itself; it hands each share list,
 * together with that callback, to SharingManager.notifyShareCallback.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

class ShareCallbackWrapper implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackWrapper(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> shares) {
        this.manager.notifyShareCallback(shares, this.callback);
    }
}
