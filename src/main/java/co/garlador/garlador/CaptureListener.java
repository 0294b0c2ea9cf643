/*
 * Told the size of the frames a captor produces.
 */
package co.garlador.garlador;

interface CaptureListener {
    void setSize(int width, int height);
}
