/*
 * An interstitial ad source's events reach native code on the game thread.
 */
package com.ixvotix.core.adsource;

import static org.junit.Assert.*;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;
import com.zf3.threads.ThreadManager;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.GameServices;

@RunWith(RobolectricTestRunner.class)
public class AndroidAbstractInterstitialAdSourceTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void adEventsReachEngineOnGameThread() throws Exception {
        Robolectric.buildActivity(CATSActivity.class).setup();
        // Clears the calls made while the activity was set up.
        trace.clear();
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the game thread until the latch opens, so every native call queued meanwhile has
        // to wait behind it.
        GameServices.getInstance().get(ThreadManager.class).runOnGameThread(() -> {
            try { release.await(); } catch (InterruptedException e) { }
        });
        StandInInterstitialAdSource source = new StandInInterstitialAdSource();
        // The delegate value 42 is passed with every native callback, as the expected calls show.
        source.setDelegate(42);
        // Showing before anything is cached reports an error; showing after cache reports
        // will-be-shown and then closed with false.
        source.show();
        source.cache();
        assertTrue(source.isReady());
        source.show();
        source.onWasPressed();
        // Nothing has reached native code yet because the game thread is still blocked.
        assertTrue("waits for the game thread", trace.calls().isEmpty());
        release.countDown();
        // Waits for the queued native calls to run, in the order they were queued.
        trace.settle();
        assertEquals(Arrays.asList("AndroidAbstractInterstitialAdSource.onErrorNative(42)",
                "AndroidAbstractInterstitialAdSource.onWillBeShownNative(42)",
                "AndroidAbstractInterstitialAdSource.onWasClosedNative(42, false)",
                "AndroidAbstractInterstitialAdSource.onWasPressedNative(42)"), trace.calls());
    }
}
