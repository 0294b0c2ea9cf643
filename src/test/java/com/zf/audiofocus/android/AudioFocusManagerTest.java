/*
 * Audio focus states reach native code on the game thread.
 */
package com.zf.audiofocus.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.threads.ThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import services.GameServices;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusManagerTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    /**
     * Keeps only the AudioFocusManager native calls, in the order they were printed.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String call : trace.calls()) {
            if (call.startsWith("AudioFocusManager")) {
                states.add(call);
            }
        }
        return states;
    }

    @Test
    public void stateChangesReachEngineOnGameThread() throws Exception {
        Robolectric.buildActivity(CATSActivity.class).setup();
        // Handle 77 comes back as the first argument of each onStateChanged call.
        AudioFocusManager focus = new AudioFocusManager(77);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the game thread on the latch, so state notifications queue up behind this task;
        // an interrupt just ends the wait.
        GameServices.getInstance().get(ThreadManager.class).runOnGameThread(() -> {
            try { release.await(); } catch (InterruptedException e) { }
        });
        focus.setRequestingPeriod(50);
        focus.keepRequestFocus();
        // Polls until the manager leaves REQUESTING_FOCUS; the state changes on a thread other
        // than the test thread.
        while (focus.getState() == AudioFocusManager.FocusState.REQUESTING_FOCUS) {
            Thread.sleep(10);
        }
        assertEquals(AudioFocusManager.FocusState.HAS_FOCUS, focus.getState());
        // The Java side already reports HAS_FOCUS while the native notifications still wait behind
        // the blocked game thread.
        assertTrue(states().isEmpty()); // the game thread is still busy
        release.countDown();
        trace.settle();
        // Once the game thread is released, the two queued changes arrive in order, with the state
        // ordinal as the second argument.
        assertEquals(Arrays.asList("AudioFocusManager.onStateChanged(77, 1)", "AudioFocusManager.onStateChanged(77, 2)"), states());

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Sends a transient loss through the listener of the last focus request that the shadow
        // AudioManager recorded.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.abandonFocus();
        trace.settle();
        assertEquals(Arrays.asList("AudioFocusManager.onStateChanged(77, 1)", "AudioFocusManager.onStateChanged(77, 2)",
                "AudioFocusManager.onStateChanged(77, 3)", "AudioFocusManager.onStateChanged(77, 0)"), states());
        // 0 is the ordinal after abandonFocus and matches the last onStateChanged argument.
        assertEquals(0, focus.getStateOrdinal());
    }

    @Test
    public void lossWhileHoldingFocusRequestsAgain() throws Exception {
        Robolectric.buildActivity(CATSActivity.class).setup();
        AudioFocusManager focus = new AudioFocusManager(5);
        focus.setRequestingPeriod(20);
        focus.keepRequestFocus();
        while (focus.getState() != AudioFocusManager.FocusState.HAS_FOCUS) {
            Thread.sleep(10);
        }
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music is marked active before the loss; after 100 ms the test expects the manager still
        // to be requesting, and it gets focus back only after music stops.
        shadowOf(audio).setIsMusicActive(true);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Thread.sleep(100);
        assertEquals(AudioFocusManager.FocusState.REQUESTING_FOCUS, focus.getState());
        shadowOf(audio).setIsMusicActive(false);
        while (focus.getState() != AudioFocusManager.FocusState.HAS_FOCUS) {
            Thread.sleep(10);
        }
        // Abandons focus so the test ends with the manager in the abandoned state.
        focus.abandonFocus();
    }

    @Test
    public void destroyEventUnregistersFromBus() {
        ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class).setup();
        AudioFocusManager focus = new AudioFocusManager(1);
        // The constructor alone registers the manager with the default EventBus.
        assertTrue(EventBus.getDefault().isRegistered(focus));
        controller.pause().stop().destroy();
        // Destroying the activity must unregister the manager without any call on it.
        assertFalse(EventBus.getDefault().isRegistered(focus));
    }
}
