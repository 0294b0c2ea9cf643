/*
 * Captures List<AnalyticsEvent> as a full generic type so Gson can read the saved queue.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class EventListTypeToken extends TypeToken<List<AnalyticsEvent>> {
}
