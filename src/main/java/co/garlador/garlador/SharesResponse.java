/*
 * Gson target for a share response: the shares under "data" and optional notifications.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class SharesResponse {
  @SerializedName("data")
  List<Share> shares;

  @SerializedName("notifications")
  @Nullable
  List<NotificationEvent> notifications;

  private SharesResponse() {}
}
