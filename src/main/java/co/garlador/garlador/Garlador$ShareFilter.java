/*
 * Predicate on a single Share; getShares and deleteShares pass it to the sharing manager.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface Garlador$ShareFilter {
    boolean accept(@NonNull Share share);
}
