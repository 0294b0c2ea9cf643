/*
 * Holds the state of one recording and captures frames into it. Each capture asks the overflow
 * strategy for a frame number, has the shared captor write the frame, and then updates the
 * measured frame rate from an FPS counter. It reports its dimensions, frame rates and score as
 * JSON or as key=value text. Gson persists it, so the transient fields (captor, counter, lock) are
 * not stored. A loaded recording must be given a captor again through setCaptor. Scheduled
 * captures and `finish` both run through one handler that every recording shares.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class Recording implements ReportWriter, CaptureListener {
    /**
     * Static, so every Recording posts to the same scheduler thread. cancelPending on any
     * recording therefore clears the callbacks of all of them.
     */
    private static final transient Handler handler = MediaFiles.createHandler("CaptureScheduler");

    @NonNull
    final ImmutableRecordingConfig config;

    /**
     * Decides which frame number each capture gets, or whether it is skipped. It also owns the
     * frame files and the score.
     */
    private final BaseOverflowStrategy overflowStrategy;
    /**
     * Starts at the configured target rate. captureFrame replaces it with the measured rate,
     * except under a timelapse strategy.
     */
    private int frameRate;
    private int width;
    private int height;
    /**
     * A null value is the only mark of an unfinished recording; see isFinished.
     */
    private Date finishTime;
    /**
     * Read and written only under `lock`. It is null until setFileId runs and again after
     * clearFileId.
     */
    private String fileId;

    /**
     * Sized to the configured maximum frame count.
     */
    private final transient FpsCounter fpsCounter;
    private transient ViewCapture captor;
    private final transient Object lock = new Object();

    Recording(@NonNull ImmutableRecordingConfig config) {
        this(config, true);
    }

    /**
     * The captor is the process-wide one from RecordingManager, so a later change of capture
     * method does not reach this instance. Passing reset=false skips clearing the finish time and
     * reapplying the strategy's parameters.
     */
    Recording(@NonNull ImmutableRecordingConfig config, boolean reset) {
        this.config = config;
        frameRate = config.getFrameRate();
        fpsCounter = new FpsCounter(config.getMaxFrames());
        overflowStrategy = config.baseOverflowStrategy;
        setCaptor(RecordingManager.getCaptor());
        setSize(captor.getWidth(), captor.getHeight());

        if (reset) {
            reset();
        }
    }

    /**
     * The zero delay still defers the capture to the shared scheduler thread instead of running it
     * on the caller's thread.
     */
    public void scheduleCapture(View view) {
        postDelayed(new CaptureTimer(this, view), 0);
    }

    /**
     * A negative value means the strategy rejects this frame. An example is a strategy that is
     * full and not accepting more, so nothing is captured.
     */
    public void captureFrame(@Nullable View view, boolean lastFrame) {
        DebugLog.addAttributeStatic("recording", this);

        final int frameNumber = overflowStrategy.nextFrameNumber(lastFrame);
        if (frameNumber < 0) {
            return;
        }

        // The captor writes the frame into the strategy's current file at the given frame number.
        // The strategy is told to finish only when this succeeds.
        boolean success = captor.prepare(view, config.getPreviewRect(), overflowStrategy.getFile().getAbsolutePath(), frameNumber);
        DebugLog.addStringAttributeStatic("captor", captor.getName());
        DebugLog.addBooleanAttributeStatic("success", success);
        DebugLog.addIntAttributeStatic("frameNumber", frameNumber);

        if (!success) {
          return;
        }

        overflowStrategy.finish();

        // A timelapse keeps its configured rate. Otherwise only a positive measurement replaces
        // the rate, so a counter without enough samples leaves it unchanged.
        if (!(overflowStrategy instanceof TimelapseOverflowStrategy)) {
            final int newFrameRate = fpsCounter.currentFps();
            if (newFrameRate > 0) {
                this.frameRate = newFrameRate;
            }
        }
    }

    // Playback rate scaled by how much of the target capture rate was reached
    private int scaledPlaybackFrameRate(double capturedRatio) {
        // With no measured rate, the configured playback rate is used unscaled. Otherwise the
        // ratio scales it with a floor of 1. For example, a ratio of 15/30 = 0.5 and a playback
        // rate of 20 give 10.
        if (getFrameRate() == 0) {
            return getPlaybackFrameRate();
        }
        return Math.max((int)(capturedRatio * getPlaybackFrameRate()), 1);
    }

    void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * A null request matches only the recording whose id is the empty string.
     */
    public boolean matchesConfig(@Nullable RecordingConfig requested) {
        if (requested == null) {
            return this.getRecordingId().equals("");
        }

        return this.getRecordingId().equals(requested.getRecordingId());
    }

    /**
     * The counter also gets the rate, so later measurements start from it.
     */
    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        this.fpsCounter.fps = frameRate;
    }

    /**
     * The overflow strategy reads its parameters back from this recording, so config and
     * overflowStrategy must be set before this runs.
     */
    private void reset() {
        finishTime = null;
        overflowStrategy.applyParams(this);
    }

    /**
     * The measured rate divided by the target rate. For example, 24 captured against a 30 target
     * gives 0.8.
     */
    private double captureRatio() {
        return (double) getFrameRate() / getTargetFrameRate();
    }

    private void markFinished() {
        this.finishTime = new Date();
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    /**
     * Zero means no configured delay, so the delay is one playback frame. For example, a current
     * playback rate of 10 gives 1000/10 = 100 ms.
     */
    public int getLastFrameDelay() {
        final int lastFrameDelay = config.getLastFrameDelay();
        if (lastFrameDelay == 0) {
            return 1000 / currentPlaybackFrameRate();
        }

        return lastFrameDelay;
    }

    public double getPeakLocation() {
        return config.getPeakLocation();
    }

    public int getScore() {return overflowStrategy.getRecordingScore();}

    public BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getTargetFrameRate() {
        return config.getFrameRate();
    }

    public int getFrameCount() {
        return overflowStrategy.getFrameCount();
    }

    public int maxFrames() {
        return config.getMaxFrames();
    }


    public boolean isFinished() {
        return this.finishTime != null;
    }

    /**
     * Pending captures are cancelled before the finish time is set, so a queued capture cannot
     * land in a recording already marked finished.
     */
    public void finish() {
        cancelPending();
        markFinished();
    }

    /**
     * Equality and hash both use only the recording id. Two instances, for example one in memory
     * and one loaded from disk, are therefore equal when their ids match.
     */
    @Override
    public int hashCode() {
        return this.getRecordingId().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        Recording recording = (Recording) other;

        return this.getRecordingId().equals(recording.getRecordingId());
    }

    @Override
    public void addToJson(@NonNull final JsonObject json, @NonNull String namespace) {
        // The ratio is computed once so that playbackFrameRate and captureAdjustment in the same
        // report agree.
        final double captureAdjustment = captureRatio();
        final ReportWriter lastFrameOverlay = getLastFrameOverlay();
        json.addProperty(namespace + ".width", width);
        json.addProperty(namespace + ".height", height);
        json.addProperty(namespace + ".overflowStrategy", overflowStrategy.getName());
        json.addProperty(namespace + ".frameRate", frameRate);
        json.addProperty(namespace + ".targetFrameRate", getTargetFrameRate());
        json.addProperty(namespace + ".playbackFrameRate", scaledPlaybackFrameRate(captureAdjustment));
        json.addProperty(namespace + ".targetPlaybackFrameRate", getPlaybackFrameRate());
        json.addProperty(namespace + ".captureAdjustment", captureAdjustment);
        json.addProperty(namespace + ".lastFrameDelay", getLastFrameDelay());
        json.addProperty(namespace + ".maxFrames", maxFrames());
        json.addProperty(namespace + ".peakLocation", getPeakLocation());
        json.addProperty(namespace + ".frames", getFrameCount());
        json.addProperty(namespace + ".score", getScore());
        if (lastFrameOverlay != null) {
            lastFrameOverlay.addToJson(json, namespace);
        }
    }

    @Override
    public void appendTo(@NonNull final StringBuilder builder, @NonNull final String namespace) {
        builder.append(namespace).append(".id=");
        TimedAction.appendQuoted(builder, config.recordingId);
        builder.append(" ");

        final double captureAdjustment = captureRatio();
        final ReportWriter lastFrameOverlay = getLastFrameOverlay();
        builder.append(namespace).append(".frames=").append(getFrameCount()).append(" ");
        builder.append(namespace).append(".score=").append(getScore()).append(" ");
        builder.append(namespace).append(".width=").append(width).append(" ");
        builder.append(namespace).append(".height=").append(height).append(" ");
        builder.append(namespace).append(".overflowStrategy=").append(overflowStrategy.getName()).append(" ");
        builder.append(namespace).append(".frameRate=").append(frameRate).append(" ");
        builder.append(namespace).append(".targetFrameRate=").append(getTargetFrameRate()).append(" ");
        builder.append(namespace).append(".playbackFrameRate=").append(scaledPlaybackFrameRate(captureAdjustment)).append(" ");
        builder.append(namespace).append(".targetPlaybackFrameRate=").append(getPlaybackFrameRate()).append(" ");
        builder.append(namespace).append(".captureAdjustment=");
        TimedAction.appendFixed2(builder, captureAdjustment);
        builder.append(" ");
        builder.append(namespace).append(".lastFrameDelay=").append(getLastFrameDelay()).append(" ");
        builder.append(namespace).append(".maxFrames=").append(maxFrames()).append(" ");
        builder.append(namespace).append(".peakLocation=").append(getPeakLocation()).append(" ");

        if (lastFrameOverlay == null) {
            builder.append(namespace).append(".lastFrameOverlay=null");
        } else {
            lastFrameOverlay.appendTo(builder, namespace);
        }
    }

    /**
     * Any other maximum, including 0, counts as multi-frame.
     */
    boolean isSingleFrame() {
        return maxFrames() == 1;
    }

    boolean isMultiFrame() {
        return !isSingleFrame();
    }

    /**
     * Posts a latch countdown to the recording manager's queue and waits for it to run or for the
     * timeout. A timeout is logged and an interrupt returns early, so the caller continues either
     * way.
     */
    void awaitCaptures(long timeoutMillis) {
        final CountDownLatch countDown = new CountDownLatch(1);
        DependencyManager.getInstance().getRecordingManager().post(new CountDownRunnable(countDown));

        try {
            if (!countDown.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                DebugLog.logLine("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException e) {
            // Ignore and return to the caller
        }
    }

    /**
     * Target playback frame rate from the config.
     */
    public int getPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    /**
     * The playback rate scaled by the current capture ratio; getLastFrameDelay relies on it.
     */
    public int currentPlaybackFrameRate() {
        return scaledPlaybackFrameRate(captureRatio());
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String getRecordingId() {
        return config.getRecordingId();
    }

    public String getFileId() {
        synchronized (lock) {
            return fileId;
        }
    }

    /**
     * A null argument is replaced with a random UUID, so this never stores null; only clearFileId
     * does.
     */
    public void setFileId(@Nullable String fileId) {
        if (fileId == null) {
            fileId = UUID.randomUUID().toString();
        }

        synchronized (lock) {
            this.fileId = fileId;
        }
    }

    void clearFileId() {
        synchronized (lock) {
            this.fileId = null;
        }
    }
    /**
     * Frame width used when capturing frames to files.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Frame height used when capturing frames to files.
     */
    public int getHeight() {
        return height;
    }

    /**
     * A recording with no frames yet, or an unknown size, counts as invalid.
     */
    public boolean isValid() {
        return getHeight() > 0 && getWidth() > 0 && getFrameCount() > 0;
    }

    /**
     * Registers this recording as the captor's listener so the captor's callbacks reach it.
     * Recordings loaded from disk need this call because the captor is not persisted.
     */
    public void setCaptor(ViewCapture captor) {
        this.captor = captor;
        captor.setListener(this);
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes every pending callback on the shared scheduler, not only this recording's, and then
     * releases the captor.
     */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
        captor.onRelease();
    }

    @Nullable
    Date getFinishTime() {
        return finishTime;
    }

    @Nullable
    public FrameOverlay getLastFrameOverlay() {
        return config.buildLastFrameOverlay();
    }

    @Nullable
    public Rect getPreviewRect() {
        return config.getPreviewRect();
    }

    /**
     * Waits for outstanding captures first, so the list includes frames that were still queued.
     */
    public List<File> finishAndGetFiles(long timeoutMillis) {
        awaitCaptures(timeoutMillis);
        return overflowStrategy.getFrameFiles();
    }
}
