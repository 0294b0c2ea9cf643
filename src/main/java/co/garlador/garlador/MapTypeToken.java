/*
 * Gson type token that keeps the generic type Map<String, Object> at runtime for deserialising.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class MapTypeToken extends TypeToken<Map<String, Object>> {
}
