/*
 * Test helper: collects the lines that the engine stand-in (libCATS) prints on System.out while a
 * test runs, and waits for the game's GL thread and main looper to run what was posted to them.
 */
package com.zaldelix.cats;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.threads.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;

import services.GameServices;

public class EngineTrace extends ExternalResource {
    private final List<String> lines = new ArrayList<>();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (lines) {
                    lines.add(line.toString());
                }
                line.reset();
            }
        }, true));
    }

    /** Ends the test's activity for the bus subscribers that outlive it, and clears the registry. */
    @Override
    protected void after() {
        System.setOut(original);
        if (GameServices.getInstance().getActivity() != null) {
            EventBus.getDefault().post(new GameActivityOnDestroyCalled());
        }
        GameServices.getInstance().reset();
    }

    /** The engine calls so far, without the "[CATS] " prefix. */
    public List<String> calls() {
        List<String> calls = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith("[CATS] ")) {
                    calls.add(line.substring(7));
                }
            }
        }
        return calls;
    }

    public boolean has(String call) {
        return calls().contains(call);
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Runs what was queued on the game thread, then what that posted to the main looper. */
    public void settle() throws InterruptedException {
        settleGameThread();
    }

    public static void settleGameThread() throws InterruptedException {
        ThreadManager threads = GameServices.getInstance().get(ThreadManager.class);
        if (threads != null) {
            CountDownLatch done = new CountDownLatch(1);
            threads.runOnGameThread(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
