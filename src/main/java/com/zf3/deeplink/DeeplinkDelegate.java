/*
 * Passes the URI that opened the activity to native code through openedWithDeeplink, both at init
 * and on each NewIntentReceived event from the event bus. init must run before events can be
 * delivered, and cleanup unregisters from the bus.
 */
package com.zf3.deeplink;

import services.GameServices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zf3.core.events.NewIntentReceived;

import org.greenrobot.eventbus.Subscribe;

public class DeeplinkDelegate {
    public void init() {
        GameServices.getInstance().getEventBus().register(this);
        handleLaunchIntent();
    }

    public void cleanup() {
        GameServices.getInstance().getEventBus().unregister(this);
    }

    private void handleLaunchIntent() {
        Activity activity = GameServices.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }

        Uri launchData = intent.getData();
        if (launchData == null) {
            return;
        }

        openedWithDeeplink(launchData.toString());
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived event) {
        // Ignores the event's contents and re-reads the activity's current intent, so an unchanged
        // intent reports the same link again.
        handleLaunchIntent();
    }

    private native void openedWithDeeplink(String deeplink);
}
