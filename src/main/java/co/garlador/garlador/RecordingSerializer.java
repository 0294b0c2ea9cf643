/*
 * Converts Recording objects to and from Gson JSON objects; deserialize and serialize only
 * delegate to the read and write methods. Reading rebuilds a RecordingConfig through its setters,
 * so stored values pass the same clamping as caller input. It then creates the Recording and fills
 * in the measured frame rate, size, media id and finish time. Writing emits the same keys, with
 * dateFinished and lastFrameOverlay only when present.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer<Recording>, JsonSerializer<Recording> {

    public Recording readRecording(JsonElement recordingEl,
                                   Type type,
                                   JsonDeserializationContext ctx) {
        // Every key read below with get(...).getAs... must be present, because Gson's get returns
        // null for a missing key and the call on that null throws.
        JsonObject rec = recordingEl.getAsJsonObject();

        RecordingConfig config = new RecordingConfig();

        // Strategy and crop rectangle are handed to whatever adapters the context has for
        // BaseOverflowStrategy and Rect.
        BaseOverflowStrategy strategy = ctx.deserialize(rec.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = ctx.deserialize(rec.get("cropRect"), Rect.class);

        // playbackFrameRate always marks the playback rate as explicit. A loaded config therefore
        // keeps the stored playback rate instead of deriving 1.2 times the frame rate.
        config.setBaseOverflowStrategy(strategy)
                .id(rec.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(rec.get("targetFrameRate").getAsInt())
                .lastFrameDelay(rec.get("lastFrameDelay").getAsInt())
                .maxFrames(rec.get("maxFrames").getAsInt())
                .playbackFrameRate(rec.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(rec.get("peakLocation").getAsDouble());

        // Only one overlay source is used, in this order of precedence: asset URL, then image
        // resource id, then a serialized FrameOverlay.
        if (rec.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(rec.get("lastFrameOverlayUrl").getAsString());
        } else if (rec.has("lastFrameOverlayImage")) {
            int overlay = rec.get("lastFrameOverlayImage").getAsInt();
            // A resource id of 0 is skipped, so no resource overlay is set.
            if (overlay != 0) {
                config.lastFrameOverlay(overlay);
            }
        } else if (rec.has("lastFrameOverlay")) {
            config.setLastFrameOverlay(ctx.deserialize(rec.get("lastFrameOverlay"), FrameOverlay.class));
        }

        Recording res = new Recording(config, false);
        // targetFrameRate above is the configured rate; this frameRate is a separate value set
        // directly on the Recording.
        res.setFrameRate(rec.get("frameRate").getAsInt());
        if (rec.has("mediaId")) {
            res.setFileId(rec.get("mediaId").getAsString());
        }
        res.setSize(rec.get("width").getAsInt(), rec.get("height").getAsInt());
        // parseDate yields null for an absent or unparseable date, so the finish time may be null.
        res.setFinishTime(parseDate(rec, "dateFinished"));
        return res;
    }

    public JsonElement writeRecording(Recording object,
                                      Type type,
                                      JsonSerializationContext ctx) {
        JsonObject obj = new JsonObject();
        // Serialized as BaseOverflowStrategy so the same adapter type the reader asks for is used.
        obj.add("overflowStrategy", ctx.serialize(object.getOverflowStrategy(), BaseOverflowStrategy.class));
        obj.add("cropRect", ctx.serialize(object.getPreviewRect()));
        obj.addProperty("identifier", object.getRecordingId());
        obj.addProperty("targetFrameRate", object.getTargetFrameRate());
        obj.addProperty("lastFrameDelay", object.getLastFrameDelay());
        obj.addProperty("targetPlaybackFrameRate", object.getPlaybackFrameRate());
        obj.addProperty("maxFrames", object.maxFrames());
        obj.addProperty("width", object.getWidth());
        obj.addProperty("height", object.getHeight());
        Date finished = object.getFinishTime();
        if (finished != null) {
            // Written with milliseconds. The key is omitted when there is no finish time, which
            // parseDate handles by returning null.
            obj.addProperty("dateFinished", ISO8601Utils.format(finished, true));
        }
        obj.addProperty("peakLocation", object.getPeakLocation());

        FrameOverlay overlay = object.getLastFrameOverlay();
        if (overlay != null) {
            obj.add("lastFrameOverlay", ctx.serialize(overlay, FrameOverlay.class));
        }
        obj.addProperty("frameRate", object.getFrameRate());
        obj.addProperty("mediaId", object.getFileId());
        return obj;
    }

    @Nullable
    private Date parseDate(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        if (value == null) return null;

        String dateString = value.getAsString();
        if (dateString == null) return null;

        try {
            // Parsing starts at the first character of the string.
            return ISO8601Utils.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            DebugLog.logLine("Failed to parse recording date: ");
            return null;
        }
    }

    @Override
    public Recording deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        return readRecording(jsonElement, type, context);
    }

    @Override
    public JsonElement serialize(Recording object, Type type, JsonSerializationContext context) {
        return writeRecording(object, type, context);
    }
}
