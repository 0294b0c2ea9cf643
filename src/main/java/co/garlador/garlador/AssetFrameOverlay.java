/*
 * Last-frame overlay loaded from an app asset path through the AssetManager. Its JSON and string
 * forms record only that the overlay is a path and, when present, the asset's file extension,
 * never the path itself.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

class AssetFrameOverlay extends FrameOverlay {
    final String assetPath;

    @Override
    InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(assetPath);
    }

    @Override
    public void addToJson(@NonNull JsonObject json, @NonNull String overlayPrefix) {
        // Keys are prefixed: prefix "share" gives share.lastFrameOverlay with the literal value
        // "path".
        json.addProperty(overlayPrefix + ".lastFrameOverlay", "path");
        String ext = MediaFiles.extensionOf(assetPath);
        if (ext != null) {
            json.addProperty(overlayPrefix + ".lastFrameOverlayExt", ext);
        }
    }

    @Override
    public void appendTo(@NonNull StringBuilder sb, @NonNull String overlayPrefix) {
        sb.append(overlayPrefix).append(".lastFrameOverlay=path");
        String ext = MediaFiles.extensionOf(assetPath);
        if (ext != null) {
            // Entries are separated by spaces and use the same key names as addToJson.
            sb.append(" ").append(overlayPrefix).append(".lastFrameOverlayExt=").append(ext);
        }
    }

    AssetFrameOverlay(String assetPath) {
        this.assetPath = assetPath;
    }
}
