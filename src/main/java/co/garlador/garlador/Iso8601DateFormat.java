/*
 * SimpleDateFormat subclass that formats dates in the device's default time zone with a numeric
 * offset and tries up to three patterns when parsing. Parsing tries the "+hhmm" offset, then a
 * literal Z read as UTC, then the X pattern where the platform supports it. threadInstance hands out
 * one instance per thread, since SimpleDateFormat keeps mutable state.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decorates `SimpleDateFormat` with ISO 8601 date parsing
 * and formatting.
 */
class Iso8601DateFormat extends SimpleDateFormat {
    private final SimpleDateFormat utcFormat;
    {
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private SimpleDateFormat fallbackFormat;
    {
        SimpleDateFormat fmt = null;
        try {
            // The X letter accepts "Z" as well as offsets like "+01" or "+01:00", which the Z
            // pattern rejects.
            fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        } catch (IllegalArgumentException e) {
            // `X` pattern letter not supported on this platform
        } finally {
            fallbackFormat = fmt;
        }
    }

    private static final ThreadLocal<Iso8601DateFormat> threadLocalInstance = new Iso8601ThreadLocal();

    /**
     * Returns a thread-local ISO 8601 parser and printer.
     */
    static @NonNull
    Iso8601DateFormat threadInstance() {
        return threadLocalInstance.get();
    }

    Iso8601DateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        setTimeZone(TimeZone.getDefault());
    }

    @Override
    public @Nullable
    Date parse(@NonNull String string, @NonNull ParsePosition position) {
        // Try parsing normal ISO 8601 time
        Date res = super.parse(string, position);
        // Try parsing with UTC time
        if (res == null) {
            // A failed SimpleDateFormat parse leaves the ParsePosition index where it was, so each
            // fallback starts at the same offset.
            res = utcFormat.parse(string, position);
        }
        // Try parsing with the `X` offset pattern, if supported
        if (res == null && fallbackFormat != null) {
            res = fallbackFormat.parse(string, position);
        }
        return res;
    }

    /**
     * Format the date to ISO 8601 style with an offset.
     * <p>
     * If the offset is 0, returns 'Z' instead of '+0000'
     */
    final @NonNull
    String formatIso8601(Date date) {
        // The Z pattern yields offsets like "+0100"; a zero offset "...000+0000" loses five
        // characters and becomes "...000Z", while "+0530" becomes "+05:30".
        String raw = format(date);
        if (raw.endsWith("0000")) {
            return raw.substring(0, raw.length() - 5) + "Z";
        } else {
            return raw.substring(0, raw.length() - 2) +
                    ":" + raw.substring(raw.length() - 2);
        }
    }
}
