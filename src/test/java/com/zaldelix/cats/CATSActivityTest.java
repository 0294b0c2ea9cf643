/*
 * The game activity: start, lifecycle and bus events, keys, sensors, state and screen-on.
 */
package com.zaldelix.cats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.NewIntentReceived;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import services.GameServices;

/**
 * Each test builds a fresh CATSActivity under Robolectric and checks what reaches the engine by
 * reading the lines captured by the trace rule, so assertions compare call strings in the order
 * they were printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CATSActivityTest {
    /**
     * The rule redirects System.out before each test and afterwards restores it, posts a destroy
     * event if an activity is still registered and resets GameServices, so no test inherits
     * another's services.
     */
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void startsWithGameViewAndRenderer() {
        // setup() runs create, start, post-create, resume and visible, so the activity is resumed
        // when the registry is checked.
        ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class).setup();
        GameServices services = GameServices.getInstance();
        GLSurfaceView view = services.get(GLSurfaceView.class);
        assertTrue(view instanceof GameSurfaceView);
        assertSame(controller.get(), services.getActivity());
        assertSame(view.getParent(), services.get(RelativeLayout.class));
        assertSame(controller.get(), services.getContext());
        // The engine stand-in answered the analytics session's log line.
        assertTrue(trace.calls().toString(), trace.has("ZLog.logInfo(\"Analytics\", \"Session started\")"));
    }

    public static class Recorder {
        final List<String> events = new ArrayList<>();
        @Subscribe public void on(GameActivityOnCreateCalled e) { events.add("create"); }
        @Subscribe public void on(GameActivityOnResumeCalled e) { events.add("resume"); }
        @Subscribe public void on(GameActivityOnPauseCalled e) { events.add("pause"); }
        @Subscribe public void on(NewIntentReceived e) { events.add("intent " + GameServices.getInstance().getActivity().getIntent().getData()); }
        // Destroy arrives while the activity-scoped services still stand.
        @Subscribe public void on(GameActivityOnDestroyCalled e) { events.add("destroy " + (GameServices.getInstance().get(GLSurfaceView.class) != null)); }
    }

    @Test
    public void lifecycleReachesEngineAndBus() throws Exception {
        Recorder recorder = new Recorder();
        // Registered before the activity is built so the create event is caught, and unregistered
        // in the finally block so a failed assertion cannot leave the recorder on the shared
        // default bus.
        EventBus.getDefault().register(recorder);
        try {
            ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class).setup();
            // After setup alone the expected list holds one nativeOnResume, and it comes only once
            // window focus is gained.
            controller.windowFocusChanged(true);
            // Renderer calls are queued on the game thread, so the trace is read only after that
            // thread has drained and the main looper has idled.
            trace.settle();
            assertEquals(Arrays.asList("ZRenderer.nativeOnResume()"), filter("ZRenderer"));
            controller.pause();
            controller.resume();
            trace.settle();
            // Losing focus and the later pause together add just one nativeOnPause to the expected
            // list, so the engine never sees two pauses in a row.
            controller.windowFocusChanged(false);
            trace.settle();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cats://level/3")));
            controller.pause().stop().destroy();
            assertEquals(Arrays.asList("ZRenderer.nativeOnResume()", "ZRenderer.nativeOnPause()", "ZRenderer.nativeOnResume()",
                    "ZRenderer.nativeOnPause()", "ZRenderer.nativeOnDestroy()"), filter("ZRenderer"));
            // Focus changes post nothing to the bus; "destroy true" shows the view was still
            // registered when destroy was posted, while the next line shows it was removed
            // afterwards.
            assertEquals(Arrays.asList("create", "resume", "pause", "resume", "intent cats://level/3", "pause", "destroy true"), recorder.events);
            assertNull(GameServices.getInstance().get(GLSurfaceView.class));
            // Each pause flushed the saves.
            assertEquals(2, trace.calls().stream().filter(c -> c.equals("ZLog.logDebug(\"Preferences\", \"Saves flushed\")")).count());
        } finally {
            EventBus.getDefault().unregister(recorder);
        }
    }

    @Test
    public void keysThroughTheWindowReachEngineAndBackLetsTheActivityFinish() throws Exception {
        CATSActivity activity = Robolectric.buildActivity(CATSActivity.class).setup().get();
        // Menu and an ordinary key are both sent; per the expected list, only menu produces a
        // renderer call.
        press(activity, KeyEvent.KEYCODE_MENU);
        press(activity, KeyEvent.KEYCODE_A);
        trace.settle();
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        trace.settle();
        // Down and up are both dispatched for each key, yet each key yields one renderer call.
        assertEquals(Arrays.asList("ZRenderer.nativeMenuPressed()", "ZRenderer.nativeBackPressed()"), filter("ZRenderer"));
        assertTrue(activity.isFinishing());
    }

    /** Presses a key the way Android delivers it: down and up through the window. */
    private static void press(Activity activity, int keyCode) {
        // Going through the decor view uses the window's normal key dispatch instead of calling
        // the activity's handlers directly.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void sensorEventsReachEngineWithRotation() {
        // The accelerometer is added before the activity is built so that it is present when the
        // activity asks the sensor manager for it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildActivity(CATSActivity.class).setup();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.5f, -2f, 9.75f}).build());
        // The first argument is Sensor.TYPE_ACCELEROMETER, which is 1, and the three values pass
        // unchanged; no settle is done, so delivery must reach the trace synchronously.
        assertEquals(Arrays.asList("ZRenderer.nativeSensorChanged(1, 1.5, -2, 9.75, 0)"), filter("ZRenderer"));
    }

    @Test
    public void stateIsSavedAndRestoredByEngine() {
        ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class).setup();
        Bundle state = new Bundle();
        // State is saved between pause and stop, and the engine must receive this same Bundle,
        // compared through its toString.
        controller.pause().saveInstanceState(state).stop().destroy();
        assertTrue(trace.calls().toString(), filter("ZRenderer").contains("ZRenderer.nativeSaveState(" + state + ")"));
        // Clearing the trace leaves only the second activity's calls for the restore check.
        trace.clear();
        // setup(state) hands the saved bundle to the new activity's creation, which must pass it
        // to the engine once.
        Robolectric.buildActivity(CATSActivity.class).setup(state);
        assertEquals(Arrays.asList("ZRenderer.nativeRestoreState(" + state + ")"), filter("ZRenderer"));
    }

    @Test
    public void keepScreenOnReachesGameViewOnUiThread() {
        Robolectric.buildActivity(CATSActivity.class).setup();
        GLSurfaceView view = GameServices.getInstance().get(GLSurfaceView.class);
        // The control is created apart from the activity, so it must reach the registered view
        // itself; the looper is idled before each check because the change is posted to the main
        // thread.
        SleepControl sleepControl = new SleepControl();
        sleepControl.keepScreenOn(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(view.getKeepScreenOn());
        sleepControl.keepScreenOn(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(view.getKeepScreenOn());
    }

    /**
     * Keeps the trace's order; the "ZRenderer" prefix drops log lines such as the ZLog ones.
     */
    private List<String> filter(String prefix) {
        List<String> calls = new ArrayList<>();
        for (String call : trace.calls()) {
            if (call.startsWith(prefix)) {
                calls.add(call);
            }
        }
        return calls;
    }
}
