/*
 * Told of shares the server has confirmed or sent back.
 */
package co.garlador.garlador;

import java.util.List;

interface ShareListener {
    void onShareListUpdated(List<Share> shares);

    void onSharesChanged(List<Share> shares);
}
