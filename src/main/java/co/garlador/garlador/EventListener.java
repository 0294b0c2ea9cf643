/*
 * The app's listener for share links and share outcomes, given through GarladorConfig.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface EventListener extends AppCallback {
    void linkClicked(@NonNull LinkClickedEvent event);

    void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);

    void sentShareOpened(@NonNull SentShareOpenedEvent event);

    void shareCompleted();

    void shareDismissed();

    void sharePossiblyCompleted();
}
