/*
 * How the GIF palette is chosen; DYNAMIC builds it from the recording's own frames.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

@Keep
public enum GifColorTable {
    DYNAMIC(0);

    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
