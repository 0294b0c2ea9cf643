/*
 * Holds the id of the current session; regenerate starts a new one.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

interface IdProvider {
    @NonNull
    String getId();

    void regenerate();
}
