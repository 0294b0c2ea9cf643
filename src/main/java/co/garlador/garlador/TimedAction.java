/*
 * Measures how long an action takes, from construction to stop, and renders it with its attached
 * values as one line of space-separated key=value pairs. Values that implement ReportWriter write
 * their own fields using the map key as prefix, floating-point values get two decimals, and other
 * values are quoted when they contain a space.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

class TimedAction {
    TimedAction(String action, String tag) {
        this.action = action;
        this.threadName = Thread.currentThread().getName();
        this.tag = tag;
    }

    void stop() {
        // durationMs stays 0 until stop is called, and each further call measures again from
        // construction.
        this.durationMs = (System.nanoTime() - startNanos) / 1000000.0f;
    }

    public void describeTo(final StringBuilder b) {
        b.append("action=")
                .append(this.action)
                .append(" time=");

        appendFixed2(b, this.durationMs);
        b.append("ms");

        // values is a HashMap, so the order of the pairs in the output is not fixed.
        for (Map.Entry<String, Object> pair : this.values.entrySet()) {
            b.append(" ");

            Object val = pair.getValue();

            if (val instanceof ReportWriter) {
                ((ReportWriter) val).appendTo(b, pair.getKey());
            } else if (val instanceof Float || val instanceof Double) {
                b.append(pair.getKey())
                        .append("=");
                appendFixed2(b, ((Number) val).doubleValue());
            } else {
                b.append(pair.getKey())
                        .append("=");
                appendQuoted(b, val);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        describeTo(b);
        return b.toString();
    }

    public final String action;
    public final String threadName;
    public final String tag;
    public final Map<String, Object> values = new HashMap<String, Object>();
    public double durationMs;

    /**
     * Set when the object is created; transient keeps it out of Java serialization and out of Gson
     * output by default.
     */
    public final transient long startNanos = System.nanoTime();

    /**
     * Appends the value as a fixed precision 2 number.
     *
     * Ie. 5.019324904
     * ->  5.02
     */
    static void appendFixed2(StringBuilder b, double value) {
        if (value < 0) {
            b.append('-');
            value = -value;
        }

        // Adding 0.5 rounds half up: 5.019324904 becomes 502.43, then d = 502, and with pos 50
        // below 100 count stays 3, printing digits 5, 0, 2 with the dot before the second-to-last
        // digit, so "5.02".
        double scaled = value * 100 + 0.5;
        if (scaled > 9223372036854775807d) {
            throw new IllegalArgumentException("number too large");
        }
        long d = (long) scaled;

        // Starting at three digits keeps at least one integer digit, so 0.004 gives d = 0 and
        // prints "0.00".
        int count = 3;
        long currentPosition = 100;
        long pos = d / 10;

        while (pos >= currentPosition) {
            currentPosition *= 10;
            count += 1;
        }

        while (count > 0) {
            if (count == 2) {
                b.append('.');
            }

            long digit = d / currentPosition % 10;
            currentPosition = currentPosition / 10;
            b.append((char) ('0' + digit));

            count -= 1;
        }
    }

    static void appendQuoted(final @NonNull StringBuilder builder, final @Nullable Object value) {
        // A null value is appended as "null" by StringBuilder.
        if (value instanceof String && ((String) value).contains(" ")) {
            builder.append("\"").append(value).append("\"");
        } else {
            builder.append(value);
        }
    }
}
