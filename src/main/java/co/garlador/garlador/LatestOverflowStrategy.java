/*
 * Keeps only the newest maxSize frames as a ring of files named by slot index, so frame n is
 * written to slot n % maxSize. size counts every finished frame and is never capped, so once it
 * passes maxSize getFrameFiles starts at the oldest surviving slot and wraps around. toJsonData
 * and loadData persist the directory, size and maxSize under matching keys.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LatestOverflowStrategy extends BaseOverflowStrategy {
    private int maxSize;
    private int size;

    @Override
    int nextFrameNumber(boolean lastFrame) {
        // The slot the next frame will use.
        return size % maxSize;
    }

    @Override
    public JsonObject toJsonData(JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.addProperty("recordingDirectory", file.getPath());
        data.addProperty("size", size);
        data.addProperty("maxSize", maxSize);
        return data;
    }

    @Override
    public void applyParams(Recording r) {
        // Unlike loadData, which only restores a path, this call gets the recording directory from
        // MediaFiles.getOrCreateRecordingDir.
        file = MediaFiles.getOrCreateRecordingDir(context, r.getRecordingId());
        maxSize = r.maxFrames();
    }

    @Override
    public void loadData(JsonObject data) {
        file = new File(data.get("recordingDirectory").getAsString());
        size = data.get("size").getAsInt();
        maxSize = data.get("maxSize").getAsInt();
    }

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    private File fileAt(int num) {
        return new File(file, Integer.toString(num));
    }

    @Override
    public void finish() {
        size++;
    }

    @Override
    @NonNull
    List<File> getFrameFiles() {
        ArrayList<File> res = new ArrayList<File>(Math.min(size, maxSize));
        // Before the ring wraps, slots 0..size-1 are already in recording order.
        if (size <= maxSize) {
            for (int i = 0; i < size; i++) {
                res.add(fileAt(i % maxSize));
            }
        } else {
            // Example: maxSize 3 and size 5 start at slot 2, the oldest, and return slots 2, 0, 1.
            int i = size % maxSize;
            int max = maxSize;
            while (max > 0) {
                res.add(fileAt(i));
                i = (i + 1) % maxSize;
                max--;
            }
        }
        return res;
    }

    @Override
    public int getFrameCount() {
        return Math.min(size, maxSize);
    }
}
