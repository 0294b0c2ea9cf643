/*
 * Tells the app's user id listener the user id that share links now carry.
 */
package co.garlador.garlador;

class UserIdNotifier implements Runnable {
    final ReferralEventHandler handler;
    final String userId;

    UserIdNotifier(ReferralEventHandler handler, String userId) {
        this.handler = handler;
        this.userId = userId;
    }

    @Override
    public void run() {
        handler.userIdListener.onUserIdReceived(userId);
    }
}
