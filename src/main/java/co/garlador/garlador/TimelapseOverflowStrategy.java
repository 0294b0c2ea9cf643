/*
 * Keeps a recording's stored frames near maxFrames by thinning them like a timelapse: frames are
 * numbered files in a cache directory, and only multiples of rate are kept. nextFrameNumber
 * advances the frame number and returns it when the frame should be stored. finish counts one more
 * frame on disk; above maxFrames * 4 / 3 it doubles rate and deletes the frames between the new
 * multiples. loadData and toJsonData round-trip the same six values under the same keys.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * OverflowStrategy for when a recording is full.
 */
class TimelapseOverflowStrategy extends BaseOverflowStrategy {

    private int maxFrames;
    private int framesOnDisk;
    private int framesBeforeNextStorage;
    private int frameNumber;
    private int rate;

    protected TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void applyParams(Recording recording) {
        this.file = MediaFiles.getRecordingDir(this.context, recording.getRecordingId());
        // Starting at frameNumber -1 with a countdown of 1 makes the first frame number 0 and
        // stores it; with rate 1, every frame is kept.
        this.framesBeforeNextStorage = 1;
        this.rate = 1;
        this.frameNumber = -1;
        this.maxFrames = recording.maxFrames();
    }

    @Override
    public void loadData(JsonObject data) {
        this.rate = data.get("rate").getAsInt();
        this.framesBeforeNextStorage = data.get("framesBeforeNextStorage").getAsInt();
        this.frameNumber = data.get("frameNumber").getAsInt();
        this.framesOnDisk = data.get("framesOnDisk").getAsInt();
        this.file = new File(data.get("bufferDirectory").getAsString());
        this.maxFrames = data.get("maxFrames").getAsInt();
    }

    @Override
    public JsonObject toJsonData(JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("bufferDirectory", this.file.getPath());
        jsonObject.addProperty("frameNumber", this.frameNumber);
        jsonObject.addProperty("maxFrames", this.maxFrames);
        jsonObject.addProperty("rate", this.rate);
        jsonObject.addProperty("framesOnDisk", this.framesOnDisk);
        jsonObject.addProperty("framesBeforeNextStorage", this.framesBeforeNextStorage);

        return jsonObject;
    }

    /**
     * Advances to the next frame.
     * @param persistent indicates if the frame needs to be persisted
     * @return the index with which to store the frame, or -1 if it can be discarded
     */
    @Override
    public int nextFrameNumber(boolean persistent) {
        --this.framesBeforeNextStorage;

        if (persistent) {
            this.framesBeforeNextStorage = 0;
            // A persistent frame jumps to the next multiple of rate and is always stored; e.g.
            // with rate 4, frameNumber 5 becomes 8, and 8 becomes 12.
            this.frameNumber += this.rate - this.frameNumber % this.rate;
        } else {
            this.frameNumber++;
        }

        return this.framesBeforeNextStorage > 0 ? -1 : this.frameNumber;
    }

    @Override
    @NonNull
    List<File> getFrameFiles() {
        List<File> files = new ArrayList<>(this.framesOnDisk);

        for (int i = 0; i <= this.frameNumber; i += this.rate) {
            files.add(new File(this.file, Integer.toString(i)));
        }

        return files;
    }

    @Override
    public String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @Override
    public int getFrameCount() {
        return this.framesOnDisk;
    }

    private void deleteOldFrames() {
        // Deletes the numbers that leave remainder rate / 2, which are the old-rate frames that
        // are not multiples of the new rate. E.g. going from rate 1 to 2 with frames 0..5 deletes
        // 1, 3 and 5 and keeps three.
        int lastFrame = this.frameNumber % this.rate == 0 ? this.frameNumber - 1 : this.frameNumber;
        int count = 0;
        int i = this.rate / 2;

        for (; i <= lastFrame; i += this.rate) {
            File f = new File(this.file, Integer.toString(i));
            if (!f.delete()) {
                DebugLog.warnFormat("Failed to delete frame from timelapse: %s", f.getAbsolutePath());
            }
            ++count;
        }

        this.framesOnDisk -= count;
    }

    @Override
    public void finish() {
        ++this.framesOnDisk;

        // E.g. maxFrames 3 gives a limit of 4, so the fifth stored file (frame 4 at rate 1)
        // doubles rate.
        if (this.framesOnDisk > this.maxFrames * 4 / 3) {
            this.rate = (int)Math.min(this.rate * 2, (long)Math.pow(2, 20));
            this.deleteOldFrames();
        }

        // Sets the countdown to the distance to the next multiple of rate, so with rate 2 the next
        // frame stored after frame 4 is 6.
        this.framesBeforeNextStorage = this.rate - this.frameNumber % this.rate;
    }
}
