/*
 * Callback that receives the user id string; it is registered through setOnUserIdReceivedListener.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface Garlador$OnUserIdReceivedListener extends EventListener {
    void onUserIdReceived(@NonNull String userId);
}
