/*
 * Builds recording settings through chained setters and combines two configs into a fresh
 * ImmutableRecordingConfig. Each setter clamps out-of-range input, logs a warning and returns the
 * same instance. The setters write the fields inherited from ImmutableRecordingConfig. frameRate
 * also recomputes the default playback rate, unless playbackFrameRate has been called. merge reads
 * both configs field by field, prefers non-null values from the argument, and resolves one
 * conflicting pair of settings before copying.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.FloatRange;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public final class RecordingConfig extends ImmutableRecordingConfig {
    /**
     * Stays null until playbackFrameRate is called and is then never cleared, so from then on
     * frameRate no longer overwrites the playback rate. Because it is volatile, a write on one
     * thread is seen by later reads on others.
     */
    private volatile Boolean playbackFrameRateSet;

    /**
     * Merges this recording config with another one. Settings that are set
     * on the given config take priority over the settings of this config.
     */
    @NonNull
    ImmutableRecordingConfig merge(@Nullable RecordingConfig config) {
        // A new object is always returned; neither this config nor the argument is modified.
        ImmutableRecordingConfig result = new ImmutableRecordingConfig();

        // overflowStrategy and maxFrames are resolved before the other fields because the
        // compatibility check below needs the merged values of both.
        Reference<OverflowStrategy> overflowStrategy;
        if (config != null && config.overflowStrategy != null) {
            overflowStrategy = config.overflowStrategy;
        } else {
            overflowStrategy = this.overflowStrategy;
        }

        Integer maxFrames;
        if (config != null && config.maxFrames != null) {
            maxFrames = config.maxFrames;
        } else {
            maxFrames = this.maxFrames;
        }

        // Checks the merged pair, not each config alone. For example, this config may hold
        // timelapse while the argument only sets maxFrames=1, and that combination is still
        // replaced by latest.
        if (maxFrames != null
                && maxFrames == 1
                && overflowStrategy != null
                && OverflowStrategy.TIMELAPSE.equals(overflowStrategy.get())) {
            DebugLog.warnFormat(
                "maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
            // Only the result's reference is replaced; the strategy stored in either source config
            // is left as it was.
            overflowStrategy = new SoftReference<>(OverflowStrategy.LATEST);
        }

        // With no argument the result copies this config's fields, except that the strategy may
        // have been changed by the check above.
        if (config == null) {
            result.cropRect = this.cropRect;
            result.frameRate = this.frameRate;
            result.playbackFrameRate = this.playbackFrameRate;
            result.lastFrameDelay = this.lastFrameDelay;
            result.lastFrameOverlayResId = this.lastFrameOverlayResId;
            result.lastFrameOverlayAsset = this.lastFrameOverlayAsset;
            result.maxFrames = maxFrames;
            result.overflowStrategy = overflowStrategy;
            result.peakLocation = this.peakLocation;
            result.recordingId = this.recordingId;
            result.baseOverflowStrategy = this.baseOverflowStrategy;
            result.lastFrameOverlay = this.lastFrameOverlay;
            return result;
        }

        // Each field falls back to this config's value only when the argument's value is null, so
        // any field the argument has set always wins.
        result.cropRect = config.cropRect != null ? config.cropRect : this.cropRect;
        result.frameRate = config.frameRate != null ? config.frameRate : this.frameRate;
        result.playbackFrameRate = config.playbackFrameRate != null ? config.playbackFrameRate : this.playbackFrameRate;
        result.lastFrameDelay = config.lastFrameDelay != null ? config.lastFrameDelay : this.lastFrameDelay;
        result.lastFrameOverlayResId = config.lastFrameOverlayResId != null ? config.lastFrameOverlayResId : this.lastFrameOverlayResId;
        result.lastFrameOverlayAsset = config.lastFrameOverlayAsset != null ? config.lastFrameOverlayAsset : this.lastFrameOverlayAsset;
        result.maxFrames = maxFrames;
        result.overflowStrategy = overflowStrategy;
        result.peakLocation = config.peakLocation != null ? config.peakLocation : this.peakLocation;
        result.recordingId = config.recordingId != null ? config.recordingId : this.recordingId;
        result.baseOverflowStrategy = config.baseOverflowStrategy != null ? config.baseOverflowStrategy : this.baseOverflowStrategy;
        result.lastFrameOverlay = config.lastFrameOverlay != null ? config.lastFrameOverlay : this.lastFrameOverlay;
        return result;
    }

    RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;

        return this;
    }

    RecordingConfig setBaseOverflowStrategy(BaseOverflowStrategy baseOverflowStrategy) {
        this.baseOverflowStrategy = baseOverflowStrategy;
        return this;
    }

    RecordingConfig setLastFrameOverlay(FrameOverlay overlay) {
        this.lastFrameOverlay = overlay;
        return this;
    }

    /**
     * Updates {@link #playbackFrameRate} by default to be 1.2 times higher
     * than the recording {@link #frameRate} unless the playback framerate has
     * been explicitly set.
     *
     * This should be called every time {@code frameRate} has been updated.
     */
    private void updateDefaultPlaybackFrameRate() {
        // Any explicit playbackFrameRate call sets this flag, after which the rate it stored is
        // kept.
        if (playbackFrameRateSet != null) {
            return;
        }


        // Example: frameRate 25 gives round(30.0) = 30, frameRate 12 gives round(14.4) = 14, and
        // frameRate 1 gives round(1.2) = 1.
        this.playbackFrameRate = Math.round(frameRate * 1.2f);
    }

    /**
     * Sets how many frames per second to record. Values below 1 are set to 1.
     *
     * @param frameRate Whole number of frames per second.
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // Zero and negative rates become 1, so the derived playback rate below is also at least 1.
        if (frameRate < 1) {
            DebugLog.warnFormat("Attempted to set frame rate less than 1, setting to 1");
            frameRate = 1;
        }

        this.frameRate = frameRate;

        // Must run after the field is written, because the derived value is read from frameRate.
        updateDefaultPlaybackFrameRate();
        return this;
    }

    /**
     * Sets a string identifying this recording. A null id is stored as an
     * empty string.
     *
     * @param recordingId your id for the recording
     */
    @Keep
    public RecordingConfig id(@Nullable String recordingId) {
        if (recordingId == null) {
            // After this setter the stored id is never null.
            recordingId = "";
        }
        this.recordingId = recordingId;
        return this;
    }

    /**
     * Sets how long the last frame of the gif should be displayed for.
     *
     * @param delayMillis Number of milliseconds (>= 0)
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int delayMillis) {
        // Keeps the stored delay non-negative; for example, -50 is stored as 0.
        if (delayMillis < 0) {
            DebugLog.warnFormat("Attempted to set last frame delay less than 0, setting to 0");
            delayMillis = 0;
        }
        this.lastFrameDelay = delayMillis;
        return this;
    }

    /**
     * Adds a custom overlay to the last frame of the recorded gif.
     *
     * @param resId the resource id of the image to overlay
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int resId) {
        this.lastFrameOverlayResId = resId;
        return this;
    }

    /**
     * Adds a custom overlay asset to the last frame of the recorded gif.
     *
     * @param assetUrl the URL of the asset to overlay
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String assetUrl) {
        this.lastFrameOverlayAsset = assetUrl;
        return this;
    }

    /**
     * Sets the maximum number of frames saved on device. Values below 1 are
     * set to 1.
     *
     * @param maxFrames the maximum number of frames to save on device
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 1) int maxFrames) {
        // Zero or negative becomes 1. merge later treats maxFrames 1 specially when it is combined
        // with the timelapse strategy.
        if (maxFrames < 1) {
            DebugLog.warnFormat("Attempted to set max frames to less than 1, setting to 1");
            maxFrames = 1;
        }
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Sets the strategy used when there are more than <code>maxFrames</code> frames
     * to be recorded.
     *
     * @param overflowStrategy the strategy to use on overflow
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // The strategy is held through a SoftReference, which merge reads back with get().
        this.overflowStrategy = new SoftReference<>(overflowStrategy);
        return this;
    }

    /**
     * Sets the peak location of the recording.
     * <p>
     * This should be a value between 0.0 and 1.0; values outside that range
     * are clamped.
     *
     * @param peakLocation number between 0 and 1.
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0.0, to = 1.0) double peakLocation) {
        // Example: -0.2 is stored as 0, 1.5 is stored as 1, and 0.7 is kept.
        if (peakLocation < 0) {
            DebugLog.warnFormat("Attempted to set peak location to less than 0, setting to 0");
            peakLocation = 0;
        } else if (peakLocation > 1) {
            DebugLog.warnFormat("Attempted to set peak location to more than 1, setting to 1");
            peakLocation = 1;
        }
        this.peakLocation = peakLocation;
        return this;
    }

    /**
     * Sets how many frames per second to use when playing back recordings.
     * <p>
     * By default this is set to 1.2 times the recording framerate.
     *
     * @param playbackFrameRate number of frames (> 0)
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackFrameRate) {
        // The flag is set before clamping. Even an out-of-range value such as 0, stored as 1,
        // stops frameRate from deriving the playback rate afterwards.
        this.playbackFrameRateSet = true;
        if (playbackFrameRate < 1) {
            DebugLog.warnFormat("Attempted to set playback frame rate less than 1, setting to 1");
            playbackFrameRate = 1;
        }
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }
}
