/*
 * Gson adapter that writes a Date as an ISO 8601 string through the shared Iso8601DateFormat
 * instance and reads it back by parsing from position 0. read and write only delegate to readDate
 * and writeDate.
 */
package co.garlador.garlador;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapter extends TypeAdapter<Date> {
    public Date readDate(final JsonReader in) throws IOException {
        // A JSON null token, as writeDate gives for a null Date, reads back as null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Iso8601DateFormat.threadInstance().parse(in.nextString(), new ParsePosition(0));
    }

    public void writeDate(final JsonWriter out, final Date value) throws IOException {
        // A null Date is written as a JSON null token.
        if (value != null) {
            out.value(Iso8601DateFormat.threadInstance().formatIso8601(value));
        } else {
            out.nullValue();
        }
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        return readDate(in);
    }

    @Override
    public void write(final JsonWriter out, final Date value) throws IOException {
        writeDate(out, value);
    }
}
