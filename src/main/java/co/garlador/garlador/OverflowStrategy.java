/*
 * What a recording keeps once it has more frames than it may hold: the latest frames, frames
 * thinned out like a timelapse, or the best-scoring run of frames. The text form is the lowercase
 * name.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.Locale;

@Keep
public enum OverflowStrategy {
    LATEST,
    TIMELAPSE,
    HIGHLIGHT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
