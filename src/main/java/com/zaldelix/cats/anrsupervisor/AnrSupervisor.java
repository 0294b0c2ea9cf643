/*
 * Watches the main thread for hangs: a background thread posts a check to the main looper and,
 * when the check has not run within five seconds, logs a warning with the main thread's stack. It
 * then waits for that check before it starts the next round.
 */
package com.zaldelix.cats.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AnrSupervisor {
    private static final String TAG = "AnrSupervisor";
    private static final long TIMEOUT_MILLIS = 5000;
    private static final AnrSupervisor INSTANCE = new AnrSupervisor();

    private Thread thread;

    public static AnrSupervisor getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the watching thread once; later calls do nothing.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::watch, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void watch() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            while (true) {
                CountDownLatch answered = new CountDownLatch(1);
                mainHandler.post(answered::countDown);
                if (!answered.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    Throwable stack = new Throwable("Main thread stack");
                    stack.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                    Log.w(TAG, "The main thread has not answered for " + TIMEOUT_MILLIS + " ms", stack);
                    answered.await();
                }
                Thread.sleep(TIMEOUT_MILLIS);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Stopped", e);
        }
    }
}
