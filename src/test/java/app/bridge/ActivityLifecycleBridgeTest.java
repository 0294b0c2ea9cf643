/*
 * The library's activity client follows the game activity, and the state tracker its pause and
 * resume.
 */
package app.bridge;

import static org.junit.Assert.*;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;
import com.zf.ActivityClient;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.registry.ActivityStateTracker;
import services.GameServices;

/**
 * Drives the game activity through Robolectric's lifecycle and checks that the library's activity
 * client and the bridge's wrapper exist once per living activity, survive a repeated init, and are
 * cleared on destroy so the next activity gets a fresh client. A second test checks that an
 * ActivityStateTracker built before the activity follows its resume and pause, and ignores a
 * resume event posted on the default EventBus after the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleBridgeTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void oneClientPerActivityReleasedOnDestroy() {
        // setup() takes the activity through create, start and resume, so by the next line the
        // client is expected to be registered in GameServices and published as
        // ActivityClient.current.
        ActivityController<CATSActivity> first = Robolectric.buildActivity(CATSActivity.class).setup();
        ActivityClient client = GameServices.getInstance().get(ActivityClient.class);
        assertNotNull(client);
        assertSame(client, ActivityClient.current);
        // The wrapper is captured before a second init so that identity, not just presence, can be
        // compared afterwards.
        Object wrapper = ActivityLifecycleBridge.getWrapperInstance();
        // A repeated init while an activity lives must replace neither the registered client nor
        // the wrapper.
        ActivityLifecycleBridge.init();
        assertSame(client, GameServices.getInstance().get(ActivityClient.class));
        assertSame(wrapper, ActivityLifecycleBridge.getWrapperInstance());
        // Only destroy releases the client; the static current client and the wrapper both go back
        // to null.
        first.pause().stop().destroy();
        assertNull(ActivityClient.current);
        assertNull(ActivityLifecycleBridge.getWrapperInstance());
        // A new activity must get a new client, so the registry must not hand back the released
        // one.
        Robolectric.buildActivity(CATSActivity.class).setup();
        assertNotSame(client, GameServices.getInstance().get(ActivityClient.class));
        assertNotNull(ActivityLifecycleBridge.getWrapperInstance());
    }

    @Test
    public void stateTrackerFollowsPauseAndResumeUntilDestroy() {
        // The tracker exists before the activity, so its resumed state comes only from the
        // activity's own setup.
        ActivityStateTracker tracker = new ActivityStateTracker();
        ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class).setup();
        assertTrue(tracker.isResumed());
        controller.pause();
        assertFalse(tracker.isResumed());
        controller.stop().destroy();
        // This resume event is posted by hand after destroy; the tracker must stay not resumed.
        EventBus.getDefault().post(new GameActivityOnResumeCalled());
        assertFalse(tracker.isResumed());
    }
}
