/*
 * The README's start command: launches the app in Robolectric as a launcher would, from the
 * manifest's launcher activity, drives it through a few lifecycle steps and lets the engine
 * stand-in print what it is told.
 */
package com.zaldelix.cats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        System.out.println("== start " + launcher.getName());
        ActivityController<? extends Activity> game = Robolectric.buildActivity(launcher, launch).setup();
        game.windowFocusChanged(true);
        EngineTrace.settleGameThread();
        System.out.println("== pause");
        game.pause();
        System.out.println("== resume");
        game.resume();
        EngineTrace.settleGameThread();
        System.out.println("== back");
        // As Android delivers a key: through the window, down and up.
        game.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        EngineTrace.settleGameThread();
        System.out.println("== finishing: " + game.get().isFinishing());
        game.pause().stop().destroy();
    }
}
