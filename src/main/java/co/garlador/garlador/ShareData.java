/*
 * Gson model of the data object, holding only an optional id.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareData {
    @SerializedName("id")
    @Nullable
    String id;
}
