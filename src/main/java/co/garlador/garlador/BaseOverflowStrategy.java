/*
 * Base of the overflow strategies: a strategy owns the folder of a recording's frame files, numbers
 * the frames and decides which ones are kept. The Serializer stores a strategy as its name and its
 * own data, and rebuilds it from them.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

abstract class BaseOverflowStrategy {
    protected final Context context;
    protected File file;

    BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    static BaseOverflowStrategy create(@NonNull OverflowStrategy strategy, @NonNull Context context) {
        switch (strategy) {
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            default:
                return new LatestOverflowStrategy(context);
        }
    }

    /**
     * The number to store the next frame under, or a negative value to skip it.
     */
    abstract int nextFrameNumber(boolean lastFrame);

    /**
     * Called after the frame numbered by nextFrameNumber has been stored.
     */
    abstract void finish();

    @NonNull
    abstract List<File> getFrameFiles();

    abstract int getFrameCount();

    abstract String getName();

    abstract void applyParams(Recording recording);

    abstract void loadData(JsonObject data);

    abstract JsonObject toJsonData(JsonSerializationContext context);

    int getRecordingScore() {
        return 0;
    }

    /**
     * Only a strategy that keeps the best frames has a use for scores.
     */
    void addFrameScore(int score) {
    }

    File getFile() {
        return file;
    }

    static class Serializer implements JsonSerializer<BaseOverflowStrategy>, JsonDeserializer<BaseOverflowStrategy> {
        private final Context context;

        Serializer(Context context) {
            this.context = context;
        }

        @Override
        public JsonElement serialize(BaseOverflowStrategy strategy, Type type, JsonSerializationContext ctx) {
            JsonObject json = new JsonObject();
            json.addProperty("name", strategy.getName());
            json.add("data", strategy.toJsonData(ctx));
            return json;
        }

        @Override
        public BaseOverflowStrategy deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
            JsonObject object = json.getAsJsonObject();
            String name = object.get("name").getAsString().toUpperCase(Locale.ENGLISH);
            BaseOverflowStrategy strategy = create(OverflowStrategy.valueOf(name), context);
            strategy.loadData(object.getAsJsonObject("data"));
            return strategy;
        }
    }
}
