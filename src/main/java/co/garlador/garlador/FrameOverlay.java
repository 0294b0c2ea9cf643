/*
 * An image drawn over the last frame of a recording, stretched to the frame's size. Subclasses
 * open the image; the Serializer stores an asset overlay by its path and a resource overlay by
 * its id.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

abstract class FrameOverlay implements ReportWriter {
    abstract InputStream openStream(Context context) throws IOException;

    /**
     * Returns the frame with the overlay drawn on it, in the frame's size; if the overlay cannot
     * be read, the frame is returned as it was.
     */
    @NonNull
    Bitmap addLastFrameOverlay(@NonNull Context context, @NonNull Bitmap frame) {
        InputStream in = null;
        try {
            in = openStream(context);
            Bitmap overlay = BitmapFactory.decodeStream(in);
            if (overlay == null) {
                DebugLog.warnFormat("Unable to decode the last frame overlay");
                return frame;
            }
            Bitmap result = frame.isMutable() ? frame : frame.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(result).drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
            return result;
        } catch (IOException e) {
            DebugLog.warnFormat("Unable to open the last frame overlay: %s", e.getMessage());
            return frame;
        } finally {
            MediaFiles.closeQuietly(in);
        }
    }

    static class Serializer implements JsonSerializer<FrameOverlay>, JsonDeserializer<FrameOverlay> {
        @Override
        public JsonElement serialize(FrameOverlay overlay, Type type, JsonSerializationContext ctx) {
            JsonObject json = new JsonObject();
            if (overlay instanceof AssetFrameOverlay) {
                json.addProperty("asset", ((AssetFrameOverlay) overlay).assetPath);
            } else if (overlay instanceof BitmapFrameOverlay) {
                json.addProperty("resourceId", ((BitmapFrameOverlay) overlay).resourceId);
            }
            return json;
        }

        @Override
        public FrameOverlay deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
            JsonObject object = json.getAsJsonObject();
            if (object.has("asset")) {
                return new AssetFrameOverlay(object.get("asset").getAsString());
            } else if (object.has("resourceId")) {
                return new BitmapFrameOverlay(object.get("resourceId").getAsInt());
            }
            return null;
        }
    }
}
