/*
 * Hands the shares that a fetch collected to the fetch's callback.
 */
package co.garlador.garlador;

import java.util.List;

class FetchResult implements Runnable {
    final ShareFetchTask task;
    final List<Share> shares;

    FetchResult(ShareFetchTask task, List<Share> shares) {
        this.task = task;
        this.shares = shares;
    }

    @Override
    public void run() {
        task.callback.shares(shares);
    }
}
