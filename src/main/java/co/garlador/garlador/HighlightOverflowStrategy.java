/*
 * Keeps a rolling buffer of recorded frame files on disk and retains the best-scoring run of at
 * most maxFrames consecutive frames, the highlight, while deleting frames that fall out of both
 * the sliding window and the highlight. For each frame, callers accumulate scores through
 * addFrameScore, then finish stores that total, slides the window, updates a decayed intensity
 * and, once the intensity peak is framesAfterPeak frames old, may promote the window to highlight.
 * applyParams or loadData must run first because they create the window, highlight and score list,
 * and toJsonData writes exactly the keys loadData reads back.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

class HighlightOverflowStrategy extends BaseOverflowStrategy {
    private FrameWindow highlight;
    private FrameWindow window;
    private int maxFrames;
    private AtomicInteger frameScore;
    private LinkedList<Integer> frameScores;
    private double maxIntensity;
    private int boringFrameNumber;
    private int frameNumber;
    private int framesAfterPeak;

    /**
     * Example: ratio 0.25 and maxFrames 40 give afterFrames 10 and framesAfterPeak 30, while a
     * ratio of 0 is clamped to 1, giving 39.
     */
    private void computeFramesAfterPeak(Recording r) {
        int afterFrames = (int) Math.ceil(r.getPeakLocation() * maxFrames);
        if (afterFrames > maxFrames) {
            afterFrames = maxFrames;
        } else if (afterFrames <= 0) {
            afterFrames = 1;
        }
        framesAfterPeak = maxFrames - afterFrames;
    }

    /**
     * Reports whichever of the highlight and the current window scores higher.
     */
    @Override
    int getRecordingScore() {
        return Math.max(highlight.score, window.score);
    }

    /**
     * The count of frames finish has processed.
     */
    @Override
    int nextFrameNumber(boolean lastFrame) {
        return frameNumber;
    }

    @Override
    public String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    /**
     * Removes a frame file from the buffer directory.
     */
    private void removeFrame(int position) {
        // Frame files are named by their decimal frame index inside the buffer directory, and a
        // failed delete is only logged, so the file stays on disk.
        final File frame = new File(file, Integer.toString(position));
        if (!MediaFiles.deleteFile(frame)) {
            DebugLog.warnFormat("Failed to remove frame from recording: %s", frame.getAbsolutePath());
        }
    }

    @Override
    public void applyParams(Recording r) {
        file = MediaFiles.getRecordingDir(context, r.getRecordingId());
        maxFrames = r.maxFrames();
        computeFramesAfterPeak(r);
        // The end of -1 marks that no highlight has been set yet, so isOutsideHighlight treats
        // every frame as outside and slideWindow deletes every dropped frame.
        highlight = new FrameWindow(0, -1, 0);
        window = new FrameWindow(0, -1, 0);
        frameScore = new AtomicInteger(0);
        frameScores = new LinkedList<Integer>();
        maxIntensity = 0.0;
        boringFrameNumber = 0;
        frameNumber = 0;
    }

    @Override
    public void loadData(JsonObject data) {
        file = new File(data.get("bufferDirectory").getAsString());
        maxFrames = data.get("maxFrames").getAsInt();
        framesAfterPeak = data.get("framesAfterPeak").getAsInt();
        int curHighlightStart = data.get("curHighlightStart").getAsInt();
        int curHighlightEnd = data.get("curHighlightEnd").getAsInt();
        int curHighlightScore = data.get("curHighlightScore").getAsInt();
        highlight = new FrameWindow(curHighlightStart, curHighlightEnd, curHighlightScore);
        int curWindowStart = data.get("curWindowStart").getAsInt();
        int curWindowEnd = data.get("curWindowEnd").getAsInt();
        int curWindowScore = data.get("curWindowScore").getAsInt();
        window = new FrameWindow(curWindowStart, curWindowEnd, curWindowScore);
        frameNumber = data.get("frameNumber").getAsInt();
        maxIntensity = data.get("maxIntensity").getAsDouble();
        boringFrameNumber = data.get("boringFrameNumber").getAsInt();
        // frameScore is restored from a plain number because toJsonData passes the AtomicInteger
        // to addProperty as a Number.
        frameScore = new AtomicInteger(data.get("frameScore").getAsInt());
        frameScores = new LinkedList<Integer>();
        // Two stored forms are accepted, a real JSON array as written by toJsonData, or a single
        // string that is split into integers.
        JsonElement frameScoresDataValue = data.get("frameScores");
        if (frameScoresDataValue instanceof JsonArray) {
            for (JsonElement value : frameScoresDataValue.getAsJsonArray()) {
                frameScores.add(value.getAsInt());
            }
        } else {
            String str = frameScoresDataValue.getAsString();
            StringTokenizer st = new StringTokenizer(str, "[, ]"); // scores stored as a string like "[1, 2, 3]"
            while (st.hasMoreTokens()) {
                Integer value = Integer.valueOf(st.nextToken());
                frameScores.add(value);
            }
        }
    }

    @Override
    public JsonObject toJsonData(JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.addProperty("bufferDirectory", file.getPath());
        data.addProperty("maxFrames", maxFrames);
        data.addProperty("framesAfterPeak", framesAfterPeak);
        data.addProperty("curHighlightStart", highlight.start);
        data.addProperty("curHighlightEnd", highlight.end);
        data.addProperty("curHighlightScore", highlight.score);
        data.addProperty("curWindowStart", window.start);
        data.addProperty("curWindowEnd", window.end);
        data.addProperty("curWindowScore", window.score);
        data.addProperty("frameScore", frameScore);
        data.add("frameScores", context.serialize(frameScores));
        data.addProperty("maxIntensity", maxIntensity);
        data.addProperty("frameNumber", frameNumber);
        data.addProperty("boringFrameNumber", boringFrameNumber);
        return data;
    }

    @Override
    public void addFrameScore(int score) {
        // Scores added between two finish calls add up here until recordFrame takes the total and
        // resets it to zero in one atomic step, so no concurrently added score is lost.
        frameScore.getAndAdd(score);
    }

    private boolean isOutsideHighlight(int frameNumber) {
        // Negative indices occur while fewer than maxFrames frames exist, so there is no frame to
        // delete yet.
        if (frameNumber < 0) {
            return false;
        } else if (frameNumber < highlight.start || frameNumber > highlight.end) {
            return true;
        }
        return false;
    }

    protected HighlightOverflowStrategy(Context context) {
        super(context);
    }

    /**
     * Slides the current window forward, removing the frame that drops out of it
     * unless it belongs to the highlight.
     */
    private void slideWindow() {
        // windowNum is the frame that has just left a window of maxFrames frames; with maxFrames 3
        // and window.end 3 it is frame 0, the window becomes 1..3, and frame 0 is deleted unless
        // the highlight covers it.
        int windowNum = window.end - maxFrames;
        if (isOutsideHighlight(windowNum)) {
            removeFrame(windowNum);
        }
        if (frameNumber >= maxFrames) {
            // recordFrame has already appended the newest score, so removing the head keeps
            // frameScores at maxFrames entries, in step with window.score.
            int dropScore = frameScores.remove(0);
            window.start = windowNum + 1;
            window.score -= dropScore;
        }
    }

    private void recordFrame() {
        //record frame score
        int newScore = frameScore.getAndSet(0);
        frameScores.add(newScore);
        //actual frames are 0-indexed so can increment after
        window.end = frameNumber;
        window.score += newScore;
    }
    private void updateIntensity() {
        //count the frames seen since the last intensity peak
        double intensity = computeIntensity();
        // maxIntensity is a running maximum that never decays, so boringFrameNumber counts frames
        // since the intensity last reached or tied that maximum.
        if (intensity >= maxIntensity) {
            maxIntensity = intensity;
            boringFrameNumber = 0;
        } else {
            boringFrameNumber++;
        }
    }

    /**
     * Sums earlier scores weighted by 0.9 to the power of their distance from the list size and
     * adds the newest score undecayed; for scores [10, 0, 5] that is 10·0.9³ + 0 + 5 = 12.29. It
     * reads the last element, so the list must be non-empty, which finish ensures by calling
     * recordFrame first.
     */
    private double computeIntensity() {
        double intensity = 0.0;
        double decayRate = 0.9;
        for (int i = 0; i < frameScores.size() - 1; i++) {
            intensity += (frameScores.get(i) * Math.pow(decayRate, frameScores.size() - i));
        }
        intensity += frameScores.get(frameScores.size() - 1);
        return intensity;
    }

    private void updateHighlight() {
        // A tie replaces the highlight only when the window starts at or after the highlight's
        // end, so a later equal-scoring run is preferred over an overlapping one.
        if (window.score > highlight.score || window.score == highlight.score && window.start >= highlight.end) {
            clearHighlight();
            setHighlight();
        }
    }

    private void clearHighlight() {
        //delete the old highlight's frames up to the frame before the new window start
        if (highlight.end != -1) {
            // Only highlight frames before the new window start are deleted, because the rest
            // belong to the new highlight; with highlight 2..5 and window 4..7 this removes frames
            // 2 and 3.
            if (window.start != 0) {
                final int deletionEnd = Math.min(highlight.end, window.start - 1);
                DebugLog.debugFormat("Deleting existing highlight from %d to %d", highlight.start, deletionEnd);
                for (int i = highlight.start; i <= deletionEnd; i++) {
                    removeFrame(i);
                }
            }
        }
    }

    private void setHighlight() {
        DebugLog.debugFormat("Setting highlight from %d to %d with score %d", window.start, window.end, window.score);
        highlight.end = window.end;
        highlight.start = window.start;
        highlight.score = window.score;
    }

    @Override
    public void finish() {
        recordFrame();
        slideWindow();
        updateIntensity();
        // Equality means the check runs once per peak, exactly framesAfterPeak frames after it,
        // because a new peak resets the counter and any further boring frames push it past this
        // value.
        if (boringFrameNumber == framesAfterPeak) {
            updateHighlight();
        }
        // Incremented last, so every step above sees the index of the frame just finished.
        frameNumber++;
    }

    @Override
    public @NonNull
    List<File> getFrameFiles() {
        if (frameNumber == 0) {
            return new ArrayList<File>();
        }

        // Refreshing here lets a still-growing window win against the stored highlight before the
        // file list is built.
        updateHighlight(); // ensure highlight is up to date

        int startFrame = highlight.start;
        int endFrame = highlight.end;

        // The highlight end stays -1 only if setHighlight has never run, so the current window is
        // returned instead.
        if (highlight.end == -1 && window.end > -1) {
            startFrame = window.start;
            endFrame = window.end;
        }

        List<File> frames = new ArrayList<File>(Math.max(endFrame - startFrame, 0));
        for (int i = startFrame; i <= endFrame; i++) {
            frames.add(new File(file, Integer.toString(i)));
        }
        return frames;

    }

    @Override
    public int getFrameCount() {
        updateHighlight();

        // Before any frame, updateHighlight copies the initial window (0, -1, 0) over the initial
        // highlight, so this branch returns -1 - 0 + 1 = 0.
        if (highlight.end == -1) { // no active highlight, use current window
            return window.end - window.start + 1;
        } else
            return highlight.end - highlight.start + 1;
    }
}
