/*
 * Wraps an exception thrown by the app's own code, such as a share filter, so that DebugLog
 * reports it and then rethrows it to the app instead of swallowing it.
 */
package co.garlador.garlador;

class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        super(cause);
    }
}
