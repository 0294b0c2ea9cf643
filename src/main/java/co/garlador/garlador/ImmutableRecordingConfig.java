/*
 * The settings of one recording as plain package fields, each null until set, and getters that
 * fill in the defaults: 10 frames per second, a playback rate 1.2 times that, at most 30 frames,
 * no extra last-frame delay, the peak in the middle, the latest-frames strategy and the empty id.
 * createRecording builds a Recording from them, with a new overflow strategy unless one is given.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;

class ImmutableRecordingConfig implements Cloneable {
    /* package */ Rect cropRect;
    /* package */ Integer frameRate;
    /* package */ Integer playbackFrameRate;
    /* package */ Integer lastFrameDelay;
    /* package */ Integer lastFrameOverlayResId;
    /* package */ String lastFrameOverlayAsset;
    /* package */ Integer maxFrames;
    /* package */ Reference<OverflowStrategy> overflowStrategy;
    /* package */ Double peakLocation;
    /* package */ String recordingId;
    /* package */ BaseOverflowStrategy baseOverflowStrategy;
    /* package */ FrameOverlay lastFrameOverlay;

    int getFrameRate() {
        return frameRate != null ? frameRate : 10;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate != null ? playbackFrameRate : Math.round(getFrameRate() * 1.2f);
    }

    int getMaxFrames() {
        return maxFrames != null ? maxFrames : 30;
    }

    int getLastFrameDelay() {
        return lastFrameDelay != null ? lastFrameDelay : 0;
    }

    double getPeakLocation() {
        return peakLocation != null ? peakLocation : 0.5;
    }

    @NonNull
    String getRecordingId() {
        return recordingId != null ? recordingId : "";
    }

    @Nullable
    Rect getPreviewRect() {
        return cropRect;
    }

    /**
     * A given overlay wins over an asset path, which wins over a drawable resource.
     */
    @Nullable
    FrameOverlay buildLastFrameOverlay() {
        if (lastFrameOverlay != null) {
            return lastFrameOverlay;
        } else if (lastFrameOverlayAsset != null) {
            return new AssetFrameOverlay(lastFrameOverlayAsset);
        } else if (lastFrameOverlayResId != null && lastFrameOverlayResId != 0) {
            return new BitmapFrameOverlay(lastFrameOverlayResId);
        }
        return null;
    }

    @NonNull
    Recording createRecording(@NonNull Context context) {
        if (baseOverflowStrategy == null) {
            OverflowStrategy strategy = overflowStrategy != null ? overflowStrategy.get() : null;
            baseOverflowStrategy = BaseOverflowStrategy.create(strategy != null ? strategy : OverflowStrategy.LATEST, context);
        }
        return new Recording(this);
    }

    /** A shallow copy, of the same class, that can be changed without changing this one. */
    @Override
    protected ImmutableRecordingConfig clone() {
        try {
            return (ImmutableRecordingConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
