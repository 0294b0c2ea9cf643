/*
 * Gives each thread its own Iso8601DateFormat, since a SimpleDateFormat keeps mutable state.
 */
package co.garlador.garlador;

class Iso8601ThreadLocal extends ThreadLocal<Iso8601DateFormat> {
    @Override
    protected Iso8601DateFormat initialValue() {
        return new Iso8601DateFormat();
    }
}
