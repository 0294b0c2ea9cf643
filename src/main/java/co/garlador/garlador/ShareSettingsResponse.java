/*
 * Gson target for the share settings reply; keys missing from the JSON leave their fields null.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ShareSettingsResponse {
    @SerializedName("data")
    List<ShareBehavior> dataList;
    @SerializedName("simpleSharing")
    Boolean simpleSharing;

}
