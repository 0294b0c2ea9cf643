/*
 * A notification from the server about one of the shares: when it happened.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.Date;

public abstract class NotificationEvent {
    @NonNull
    public abstract Date getCreatedAt();
}
