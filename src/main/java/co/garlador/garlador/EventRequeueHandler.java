/*
 * Takes back a batch of analytics events that could not be sent.
 */
package co.garlador.garlador;

import java.util.List;

interface EventRequeueHandler {
    void requeue(List<AnalyticsEvent> events);
}
