/*
 * Gson type token that keeps the generic type HashMap<String, Long> at runtime for deserialising.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class LongMapTypeToken extends TypeToken<HashMap<String, Long>> {
}
