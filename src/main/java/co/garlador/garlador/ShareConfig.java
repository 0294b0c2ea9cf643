/*
 * A fluent builder for share settings, plus a merge step that layers one builder's non-null values
 * over another's. Each setter writes a single field on the inherited ImmutableShareConfig state
 * and returns the same instance, so calls can be chained. merge then builds a fresh
 * ImmutableShareConfig with its own data map, so later edits to either builder's map do not reach
 * the result. JSON metadata is parsed with the shared Gson instance and ShareSerializer.mapType.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ShareConfig extends ImmutableShareConfig {

    /**
     * Builds a new config in which each field takes other's value when that value is non-null and
     * this config's value otherwise; a null field in other never clears a value set here. For
     * example, if this has message "hi" and url u1, and other has message null and url u2, the
     * result gets message "hi" and url u2.
     */
    @NonNull
    ImmutableShareConfig merge(@Nullable ShareConfig other) {
        ImmutableShareConfig result = new ImmutableShareConfig();

        // Copy the data map to avoid the reference being shared.
        if (data != null) {
            result.data = new HashMap<>();
            result.data.putAll(data);
        }

        // Without another config the result just takes this config's values.
        if (other == null) {
            result.recordingId = recordingId;
            result.fallbackImage = fallbackImage;
            result.fallbackImageAsset = fallbackImageAsset;
            result.url = url;
            result.strategy = strategy;
            result.message = message;
            result.modalTitle = modalTitle;
            return result;
        }

        result.recordingId = other.recordingId == null ? recordingId : other.recordingId;
        result.fallbackImage = other.fallbackImage == null ? fallbackImage : other.fallbackImage;
        result.fallbackImageAsset = other.fallbackImageAsset == null ?
            fallbackImageAsset : other.fallbackImageAsset;
        result.url = other.url == null ? url : other.url;
        result.strategy = other.strategy == null ? strategy : other.strategy;
        result.message = other.message == null ? message : other.message;
        // The data maps are merged key by key rather than replaced, and other's entries win on
        // duplicate keys. For example, {a:1, b:2} merged with {b:3} gives {a:1, b:3}. The copy
        // made above keeps this putAll from changing this config's own map.
        if (other.data != null) {
            if (result.data == null) {
                result.data = new HashMap<>();
            }
            result.data.putAll(other.data);
        }
        result.modalTitle = other.modalTitle == null ? modalTitle : other.modalTitle;
        return result;
    }

    @Keep
    public ShareConfig() { }

    /**
     * Sets the recording ID for the GIF that will be shared.
     *
     * @param recordingId Recording ID of the GIF that is shared.
     */
    @Keep
    public ShareConfig recordingId(@Nullable final String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * Sets a reference to a drawable resource ID that will be used as fallback image for the
     * share.
     *
     * @param image Drawable resource ID.
     */
    @Keep
    public ShareConfig fallbackImage(@DrawableRes final int image) {
        this.fallbackImage = image;
        return this;
    }

    /**
     * Sets path to an asset that will be used as fallback image for the share.
     *
     * @param asset Path of the asset.
     */
    @Keep
    public ShareConfig fallbackImageAsset(@Nullable final String asset) {
        this.fallbackImageAsset = asset;
        return this;
    }

    /**
     * Sets the URL for the share.
     *
     * @param url URL of the share.
     */
    @Keep
    public ShareConfig url(@Nullable final Uri url) {
        this.url = url;
        return this;
    }

    /**
     * Sets the sharing strategy for the share.
     *
     * @param strategy Strategy to use when sharing.
     */
    @Keep
    public ShareConfig strategy(@NonNull final SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * Sets the text message that will be shared with the URL.
     *
     * @param message Text that accompanies the share.
     */
    @Keep
    public ShareConfig message(@Nullable final String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets the title used if a modal is displayed when sharing.
     *
     * @param modalTitle Title for the modal.
     */
    @Keep
    public ShareConfig modalTitle(@Nullable final String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }

    /**
     * Sets meta data that will be associated with the share.
     *
     * @param data Map of key-value pairs with string keys.
     */
    @Keep
    public ShareConfig data(@Nullable final Map<String, Object> data) {
        // The caller's map is stored by reference, so changes made to it after this call are still
        // visible here until merge copies it.
        this.data = data;
        return this;
    }

    /**
     * Sets meta data that will be associated with the share from a JSON string.
     *
     * @param json JSON string of a Map.
     */
    @Keep
    public ShareConfig dataAsJson(@Nullable final String json) {
        // A null json argument passes null to data, which clears any metadata set earlier rather
        // than keeping it.
        @Nullable
        final Map<String, Object> data =
            (json == null) ? null : DependencyManager.getInstance().getGson().fromJson(json, ShareSerializer.mapType);
        return data(data);
    }

}
