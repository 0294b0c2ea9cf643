/*
 * The analytics event that ends a session.
 */
package co.garlador.garlador;

class SessionEndedEvent extends AnalyticsEvent {
    static SessionEndedEvent create(String sessionId) {
        return new SessionEndedEvent(sessionId);
    }

    private SessionEndedEvent(String sessionId) {
        super("session-ended", sessionId);
    }
}
