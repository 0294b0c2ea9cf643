/*
 * Plays a recording's preview like an animated GIF. A background thread decodes the frames one at
 * a time, drawing the overlay on the last; each decoded frame is handed to the main thread, which
 * shows it and asks for the next after the frame's delay. The preview loops until stopped;
 * destroy also ends the decoding thread.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

public class GifImageView extends ImageView {
    /**
     * When start was called, in System.nanoTime units, until the first frame shows; -1 after.
     */
    final AtomicLong startTime = new AtomicLong(-1);
    final Object frameLock = new Object();
    Drawable currentDrawable;
    Drawable nextDrawable;

    private final PreviewData data;
    private final BitmapFrameIO frameIO = DependencyManager.getInstance().getBitmapFrameIO();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler decoder = MediaFiles.createHandler("Preview");
    private final Frame libFrame = new Frame(0, 0);
    private volatile boolean playing = false;
    /**
     * The frame being decoded or shown; read and written on the decoding thread only.
     */
    private int frameIndex = 0;

    private final Runnable decodeNext = new Runnable() {
        @Override
        public void run() {
            decodeFrame();
        }
    };

    @Keep
    @NonNull
    public static GifImageView create(@NonNull Context context, @NonNull PreviewData data) {
        return new GifImageView(context, data);
    }

    GifImageView(@NonNull Context context, @NonNull PreviewData data) {
        super(context);
        this.data = data;
    }

    @Keep
    public void start() {
        if (playing || data.frames.isEmpty()) {
            return;
        }
        playing = true;
        startTime.set(System.nanoTime());
        decoder.post(decodeNext);
    }

    @Keep
    public void stop() {
        playing = false;
        decoder.removeCallbacks(decodeNext);
    }

    @Keep
    public void destroy() {
        stop();
        decoder.post(new Runnable() {
            @Override
            public void run() {
                libFrame.release();
                decoder.getLooper().quit();
            }
        });
    }

    @Keep
    public int getNumberOfFrames() {
        return data.frames.size();
    }

    /**
     * Shows the current frame and, while playing, has the next one decoded after its delay.
     */
    void scheduleNextFrame() {
        Drawable current;
        synchronized (frameLock) {
            current = currentDrawable;
        }
        setImageDrawable(current);
        if (playing) {
            decoder.post(new Runnable() {
                @Override
                public void run() {
                    boolean last = frameIndex == data.frames.size() - 1;
                    frameIndex = (frameIndex + 1) % data.frames.size();
                    decoder.postDelayed(decodeNext, last ? data.lastFrameDelay : data.frameDelay);
                }
            });
        }
    }

    private void decodeFrame() {
        if (!playing) {
            return;
        }
        Bitmap bitmap = frameIO.decodeFrame(data.frames.get(frameIndex).getAbsolutePath(), null, libFrame);
        if (bitmap != null && data.lastFrameOverlay != null && frameIndex == data.frames.size() - 1) {
            bitmap = data.lastFrameOverlay.addLastFrameOverlay(getContext(), bitmap);
        }
        synchronized (frameLock) {
            nextDrawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
        }
        mainHandler.post(new FirstFrameTask(this));
    }
}
