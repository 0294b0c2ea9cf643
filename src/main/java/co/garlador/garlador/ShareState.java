/*
 * The server's state of a share: sent, or opened by someone.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

@Keep
public enum ShareState {
    SENT,
    OPENED
}
