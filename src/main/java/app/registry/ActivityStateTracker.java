/*
 * Tracks whether the game activity is resumed from lifecycle events on the registry's shared event
 * bus: construction subscribes, pause and resume set the flag, and the flag starts false until a
 * resume event arrives.
 */
package app.registry;

import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

import services.GameServices;

public class ActivityStateTracker {
    private boolean resumed = false;

    public ActivityStateTracker() {
        GameServices.getInstance().getEventBus().register(this);
    }

    public boolean isResumed() {
        return this.resumed;
    }

    @Subscribe
    public void gameActivityOnDestroy(GameActivityOnDestroyCalled event) {
        // Unsubscribing leaves resumed at whatever the last pause or resume event set.
        GameServices.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void gameActivityOnPause(GameActivityOnPauseCalled event) {
        this.resumed = false;
    }

    @Subscribe
    public void gameActivityOnResume(GameActivityOnResumeCalled event) {
        this.resumed = true;
    }
}
