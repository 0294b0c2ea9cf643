/*
 * Deep links of the launch intent and of new intents reach native code.
 */
package com.zf3.deeplink;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkDelegateTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void launchAndNewIntentLinksReachEngine() {
        ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://cats.example/open?level=2"))).setup();
        // The delegate is created after the activity has started, yet the test expects it to
        // report the launch intent's link first.
        DeeplinkDelegate delegate = new DeeplinkDelegate();
        delegate.init();
        // A new VIEW intent must reach the engine with its URL unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cats.example/gift")));
        // A MAIN intent has no data and must add no entry.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        delegate.cleanup();
        // After cleanup(), new links must no longer reach the engine.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cats.example/late")));
        List<String> links = new ArrayList<>();
        for (String call : trace.calls()) {
            if (call.startsWith("DeeplinkDelegate")) {
                links.add(call);
            }
        }
        // Only the launch link and the gift link, in that order, are expected.
        assertEquals(Arrays.asList("DeeplinkDelegate.openedWithDeeplink(\"https://cats.example/open?level=2\")",
                "DeeplinkDelegate.openedWithDeeplink(\"https://cats.example/gift\")"), links);
    }
}
