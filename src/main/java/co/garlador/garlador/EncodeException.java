/*
 * A recording could not be encoded.
 */
package co.garlador.garlador;

class EncodeException extends Exception {
    EncodeException(String message) {
        super(message);
    }

    EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
