/*
 * Base for encoders that run their encodes on their own handler. getEncoders builds the list of
 * usable encoders once per process: an MP4 encoder sized to the screen if its codec can be
 * configured, followed by a GIF encoder that is always added. startEncode wraps a request in an
 * EncodeTask and posts it to this encoder's handler, and an optional shared CyclicBarrier lets
 * encoders wait for each other. Helpers move finished or fallback media into place and report
 * timings and errors through DebugLog.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for media encoders. Each encoder posts its
 * encode tasks to its own handler.
 */
abstract class MediaEncoder {
    /**
     * Set by the subclass's createHandler while this class is being constructed, before any
     * subclass fields are assigned, so an implementation must not rely on its own instance fields.
     */
    private final @NonNull Handler handler = createHandler();


    /**
     * Lazily created instance handed out by getDefaultEncoder.
     */
    private static volatile @Nullable PngEncoder fallbackEncoder;

    static synchronized List<MediaEncoder> getEncoders(@NonNull Context app) {
        // The synchronized method and the cache mean the list, including the codec probe, is built
        // once. Later calls return the same list whatever context they pass.
        if (encoderCache != null) {
            return encoderCache;
        }

        List<MediaEncoder> encoders = new ArrayList<>(2);

        int width;
        int height;

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Point size = new Point();
            // Takes the default display size in pixels for the orientation at the time of the
            // call.
            windowManager.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            // Default resolution
            width = 800;
            height = 640;
        }

        Mp4Encoder mp4 = null;
        try {
            mp4 = new Mp4Encoder();
            // Configuring a codec at screen size tests whether MP4 works on this device. On
            // EncoderError or RuntimeException the MP4 encoder is left out of the list.
            mp4.createConfiguredCodec(mp4.createFormat(width, height, false), 10);
            encoders.add(mp4);
            // Keep the handler of an encoder that is in use.
            mp4 = null;
        } catch (EncoderError e) {
            e.report();
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            // Still non-null only when configuration failed, so just a rejected encoder has its
            // handler stopped.
            if (mp4 != null) {
                mp4.stopHandler();
            }
        }

        // GIF is always added, so the list is never empty and MP4 comes first when it is present.
        encoders.add(new GifEncoder());

        encoderCache = encoders;

        return encoderCache;
    }

    private static volatile List<MediaEncoder> encoderCache;

    /**
     * Asynchronously encode the given recording on this
     * encoder's handler.
     */
    void startEncode(@NonNull Context app, @NonNull Recording recording, @NonNull ImmutableShareConfig config,
                     @NonNull Share share, @NonNull ApiClient apiClient,
                     @Nullable CyclicBarrier barrier) {
        // The request time is in System.nanoTime units, the clock that DebugLog.addElapsedTime
        // subtracts from.
        final long requestTs = System.nanoTime();
        final EncodeTask task = new EncodeTask(this, app, recording, requestTs, share, config, barrier, apiClient);
        post(task);

    }

    /**
     * Synchronously encode the provided recording.
     */
    abstract File encode(@NonNull Context app, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException;

    abstract boolean hasEncodedMedia(@NonNull Context app, @NonNull String recordingId, @Nullable String fileId);

    void writeFallbackImage(Context app, ImmutableShareConfig config) {
        DebugLog.logLine("Failed to add frames or failed to persist. Attempting to use fallback image.");
        long conversionStartTs = System.nanoTime();
        File fallback = MediaFiles.getFallbackImageFile(app, config);

        // When this config has no fallback image, nothing is written or recorded.
        if (fallback == null) {
            return;
        }

        DebugLog.addElapsedTime("writeFallbackMs", conversionStartTs);
        // addAttributeStatic stores getMediaFileType().toString().
        DebugLog.addAttributeStatic("mediaType", getMediaFileType());
        DebugLog.addStringAttributeStatic("fallbackType", MediaFiles.extensionOf(fallback.getName()));
        // The fallback is renamed to a file named "fallback" in the same directory. If the rename
        // fails, the source file is deleted.
        renameMedia(fallback, new File(fallback.getParentFile(), "fallback"));
    }

    void saveWithEncoder(Context app, File encoded, String recordingId, String fileId) {
        MediaFileType format = getMediaFileType();
        // The encoded temp file is moved onto the media file.
        File media = format.getMediaFile(app, recordingId, fileId);
        renameMedia(encoded, media);
    }

    abstract MediaFileType getMediaFileType();

    /**
     * Create the handler used for posting EncodeTask s
     * to.
     *
     * This method *will* be called from the constructor.
     */
    abstract @NonNull Handler createHandler();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void stopHandler() {
        // quitSafely, which needs API 18, lets messages that are already due run and then stops
        // the looper, so later posts are not processed.
        handler.removeCallbacks(null);
        handler.getLooper().quitSafely();
    }

    void renameMedia(File source, File target) {
        // renameTo reports failure by returning false rather than throwing. The source is then
        // deleted so no temp file is left behind.
        if (!source.renameTo(target)) {
            DebugLog.debugFormat("Failed to rename temp media: %s", source.getAbsolutePath());
            DebugLog.addStringAttributeStatic("error", "failed-rename");

            boolean deleted = source.delete();
            if (!deleted) {
                DebugLog.debugFormat("Unable to delete temp media at %s", source.getAbsolutePath());
            }
        }
    }

    void post(Runnable task) {
        handler.post(task);
    }

    boolean awaitOtherEncoders(CyclicBarrier barrier) {
        // If no shared barrier is passed, there is no need to await
        if (barrier == null) {
            return true;
        }

        try {
            // Waits up to five seconds for the other parties.
            barrier.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DebugLog.logLine("Interrupted while waiting for other encoders to finish");
            // Restores the interrupt flag so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            return false;
        } catch (BrokenBarrierException e) {
            DebugLog.logLine("Barrier was broken while waiting for other encoders to finish");
            return false;
        } catch (TimeoutException e) {
            // A timeout still returns true so this encoder carries on. The timeout breaks the
            // barrier, so parties still waiting get BrokenBarrierException.
            DebugLog.logLine("Timed out while waiting for other encoders to finish");
        }

        return true;
    }

    /**
     * Returns the PngEncoder singleton.
     */
    static @NonNull PngEncoder getDefaultEncoder() {
        // Created on the first call and reused on later ones.
        if (fallbackEncoder != null) {
            return fallbackEncoder;
        }
        PngEncoder instance = new PngEncoder();
        fallbackEncoder = instance;
        return instance;
    }

    /**
     * If the default PngEncoder instance has
     * been created, it is returned and otherwise
     * null is returned.
     */
    static @Nullable PngEncoder getCachedEncoder() {
        // Lets callers reach the instance without creating it.
        return fallbackEncoder;
    }

    /**
     * Creates an uninitialized bitmap that can be passed
     * to a BitmapFactory to prevent reallocations.
     */
    BitmapFactory.Options createBitmapOptions(int width, int height) {
        // Pre-allocate a Bitmap of the required size so it can be re-used for decoding.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 uses 4 bytes per pixel, so 800x640 allocates 2,048,000 bytes up front. An
        // image decoded into this bitmap must fit its size for it to be reused.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = frame;
        return options;
    }

}
