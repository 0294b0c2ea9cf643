/*
 * Holds two strings together as final fields: first is required and second may be null, as the
 * constructor's annotations state.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** POJO to keep two strings together. */
class StringPair {
    final String first;
    final String second;

    StringPair(@NonNull String first, @Nullable String second) {
        this.first = first;
        this.second = second;
    }
}
