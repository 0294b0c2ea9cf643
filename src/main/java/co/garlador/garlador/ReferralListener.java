/*
 * Receives the referral results of the API: opened shares and the user id to put in share links.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

interface ReferralListener {
    void onReceivedShareOpened(ReceivedShareOpenedEvent receivedShareOpenedEvent);

    void onSentShareOpened(SentShareOpenedEvent sentShareOpenedEvent);

    void saveReferralLink(@NonNull String code);
}
