/*
 * Callback that receives one string key and its string value at a time.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

interface KeyValueSink {
    void accept(final @NonNull String key, final @NonNull String value);
}
