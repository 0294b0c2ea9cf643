/*
 * Callback that receives a list of shares; it is passed to getShares.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

@Keep
public interface Garlador$ShareCallback extends EventListener {
    void shares(@NonNull List<Share> shares);
}
