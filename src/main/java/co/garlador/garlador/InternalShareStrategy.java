/*
 * Four share-behavior strategies; Gson maps them to and from kebab-case names, and @Keep preserves
 * the constants during shrinking.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
enum InternalShareStrategy {
    @SerializedName("link-gif")
    LINK_GIF,
    @SerializedName("link-image")
    LINK_IMAGE,
    @SerializedName("media-gif")
    MEDIA_GIF,
    @SerializedName("media-image")
    MEDIA_IMAGE
}
