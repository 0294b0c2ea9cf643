/*
 * Gson model of a reply whose data object holds an id; getId yields null when data is missing.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareResponse {
    @Nullable
    @SerializedName("data")
    private ShareData data;

    @Nullable
    public String getId() {
        if (data != null) {
            return data.id;
        }
        return null;
    }
}
