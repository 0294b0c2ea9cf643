/*
 * Carries HashMap<String, Object> as a runtime type token for Gson.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class StateMapType extends TypeToken<HashMap<String, Object>> {}
