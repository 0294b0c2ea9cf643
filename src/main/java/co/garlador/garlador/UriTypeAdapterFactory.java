/*
 * Gives Gson the UriTypeAdapter for Uri and its subclasses, since the Uri objects that Android
 * makes are of private subclasses; JSON null stays null.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class UriTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return Uri.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) new UriTypeAdapter(this).nullSafe() : null;
    }
}
