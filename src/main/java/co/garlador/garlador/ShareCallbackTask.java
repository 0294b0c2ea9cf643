/*
 * Hands a list of shares to the app's share callback.
 */
package co.garlador.garlador;

import java.util.List;

class ShareCallbackTask implements Runnable {
    final SharingManager manager;
    final Garlador.ShareCallback callback;
    final List<Share> shares;

    ShareCallbackTask(SharingManager manager, Garlador.ShareCallback callback, List<Share> shares) {
        this.manager = manager;
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        callback.shares(shares);
    }
}
