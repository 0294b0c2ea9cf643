/*
 * Gson model of the server's reply to a batch of analytics events: the notifications for this
 * device, the user id the server knows it by, and optional debug requests (a sampling rate for
 * actions, lines for the debug log, and whether to submit a debug report).
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ShareLinkResponse {
    @SerializedName("notifications")
    @Nullable
    List<NotificationEvent> events;

    @SerializedName("referralCode")
    @Nullable
    String referralCode;

    @SerializedName("actions")
    @Nullable
    Integer actions;

    @SerializedName("debugData")
    @Nullable
    List<String> debugData;

    @SerializedName("debugSubmission")
    @Nullable
    Boolean debugSubmission;
}
