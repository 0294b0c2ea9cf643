/*
 * Gives Gson the ISO 8601 DateTypeAdapter for dates; JSON null stays null.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return Date.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) new DateTypeAdapter() : null;
    }
}
