/*
 * Gson adapter that writes a Uri as its toString text and reads it back with Uri.parse; read and
 * write only delegate to readUri and writeUri.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Type adapter that uses Uri.toString() and Uri.parse.
 */
class UriTypeAdapter extends TypeAdapter<Uri> {

    final UriTypeAdapterFactory factory;

    UriTypeAdapter(UriTypeAdapterFactory factory) {
        this.factory = factory;
    }

    public Uri readUri(JsonReader in) throws IOException {
        return Uri.parse(in.nextString());
    }

    public void writeUri(JsonWriter out, Uri value) throws IOException {
        // A null Uri becomes JSON null, while readUri always calls nextString and so reads only
        // string values.
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public Uri read(JsonReader in) throws IOException {
        return readUri(in);
    }

    @Override
    public void write(JsonWriter out, Uri value) throws IOException {
        writeUri(out, value);
    }
}
