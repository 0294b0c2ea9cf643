/*
 * Estimates frames per second as a running average of frame intervals in milliseconds.
 */
package co.garlador.garlador;

import android.os.SystemClock;

class FpsCounter {

    private long lastTime;
    private final int maxSamples;
    int sampleCount;
    float fps;

    int currentFps() {
        return computeFps(SystemClock.elapsedRealtime());
    }

    /**
     * The first call and any gap over 999 ms only reset the timestamp and return the previous
     * estimate. Otherwise the new interval is averaged with the old one, weighted by sampleCount,
     * which is capped at maxSamples. Example: fps 50 (20 ms) with sampleCount raised to 1 and a 40
     * ms frame gives (40 + 20) / 2 = 30 ms, so fps becomes about 33.
     */
    int computeFps(long currentTime) {
        if (lastTime <= 0) {
            lastTime = currentTime;
            return Math.round(fps);
        }

        long frameDuration = currentTime - lastTime;

        if (frameDuration > 999) {
            lastTime = currentTime;
            return Math.round(fps);
        }

        if (fps == 0) {
            fps = 1000f / frameDuration;
        }

        if (sampleCount < maxSamples) {
            sampleCount++;
        }

        float oldDelta = 1000f / fps;
        // The cast to long truncates the weighted sum before it is divided.
        float newDelta = (float) (long) (frameDuration + (oldDelta * sampleCount)) / (sampleCount + 1);
        fps = 1000f / newDelta;
        lastTime = currentTime;
        return Math.round(fps);
    }

    // Measure FPS over the last samples
    FpsCounter(int samples) {
        // samples - 1 older intervals plus the newest one make a window of samples frames.
        maxSamples = samples - 1;
    }
}
