/*
 * A view could not be prepared for capture.
 */
package co.garlador.garlador;

class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
