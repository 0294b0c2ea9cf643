/*
 * The analytics event sent each time a preview of a recording is made.
 */
package co.garlador.garlador;

class PreviewRequest extends AnalyticsEvent {
    static PreviewRequest forId(String sessionId) {
        return new PreviewRequest(sessionId);
    }

    private PreviewRequest(String sessionId) {
        super("preview", sessionId);
    }
}
