/*
 * The game view: touches, activity results and phone calls.
 */
package com.zf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;
import com.zf3.threads.ThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import services.GameServices;

@RunWith(RobolectricTestRunner.class)
public class GameSurfaceViewTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    /**
     * setup() takes the activity through create, start and resume, then it gains window focus; the
     * view is looked up in GameServices under the GLSurfaceView key and cast, so the test expects
     * a GameSurfaceView there.
     */
    private GameSurfaceView start() {
        Robolectric.buildActivity(CATSActivity.class).setup().windowFocusChanged(true);
        return (GameSurfaceView) GameServices.getInstance().get(GLSurfaceView.class);
    }

    /**
     * Draws one frame on the game thread, as the GL thread would, with a null GL10, then settle()
     * waits for that frame and for anything it posted to the main looper.
     */
    private void frame(GameSurfaceView view) throws InterruptedException {
        GameServices.getInstance().get(ThreadManager.class).runOnGameThread(() -> view.renderer.onDrawFrame(null));
        trace.settle();
    }

    /**
     * Down time and event time are both the current uptime, with meta state 0.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void touchesAreQueuedForTheNextFrameAndDroppedOnPause() throws Exception {
        GameSurfaceView view = start();
        // A return of true means the view consumed the touch.
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25)));
        trace.settle();
        // After settling, no touch has reached the engine yet: touches wait for the next frame.
        assertFalse(trace.calls().toString(), trace.calls().toString().contains("nativeTouch"));
        // This frame must deliver the two queued touches and then render.
        frame(view);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
        // The UP touch is queued but no frame runs before the pause; the expected list has no
        // action 1 touch, so the pause drops it.
        view.onPause();
        view.onResume();
        frame(view);
        List<String> engine = new ArrayList<>();
        for (String call : trace.calls()) {
            // Resume calls are left out, so their count and position are not part of the check.
            if (call.startsWith("ZRenderer.native") && !call.contains("Resume")) {
                engine.add(call);
            }
        }
        // Action codes follow MotionEvent (0 down, 2 move), and the float coordinates arrive as
        // whole numbers, for example 10.0, 20.0 as 10, 20.
        assertEquals(Arrays.asList("ZRenderer.nativeTouch(0, 0, 10, 20)", "ZRenderer.nativeTouch(2, 0, 15, 25)",
                "ZRenderer.nativeRender()", "ZRenderer.nativeOnPause()", "ZRenderer.nativeRender()"), engine);
    }

    @Test
    public void activityResultGoesToFirstListenerThatTakesIt() {
        GameSurfaceView view = start();
        List<String> asked = new ArrayList<>();
        // List.add returns true, so "&& false" makes the first listener record itself and then
        // decline the result.
        view.activityResultListeners.add((request, result, data) -> asked.add("first " + request) && false);
        // This listener returns true from List.add and takes the result, so the third is never
        // asked.
        view.activityResultListeners.add((request, result, data) -> asked.add("second " + result));
        view.activityResultListeners.add((request, result, data) -> asked.add("third"));
        Intent pick = new Intent(Intent.ACTION_PICK);
        GameServices.getInstance().getActivity().startActivityForResult(pick, 7);
        // The result comes back with request code 7 and result code -1, which is
        // Activity.RESULT_OK.
        shadowOf(GameServices.getInstance().getActivity()).receiveResult(pick, -1, new Intent());
        assertEquals(Arrays.asList("first 7", "second -1"), asked);
    }

    @Test
    public void phoneCallPausesGameAndItsEndResumesIt() throws Exception {
        // The permission is granted before start(), so it is already in place when the game view
        // is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        start();
        trace.settle();
        // Settling and then clearing leaves only the engine calls caused by the call state changes
        // below.
        trace.clear();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        trace.settle();
        // Ringing and then off-hook must produce a single pause, not one for each state.
        assertEquals(Arrays.asList("ZRenderer.nativeOnPause()"), trace.calls());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        trace.settle();
        // Going back to idle must add exactly one resume.
        assertEquals(Arrays.asList("ZRenderer.nativeOnPause()", "ZRenderer.nativeOnResume()"), trace.calls());
    }
}
