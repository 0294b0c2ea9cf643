/*
 * The ad context's answers, the native ad settings, consent changes and the advertising id.
 */
package com.ixvotix.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import services.GameServices;

/**
 * Robolectric gives each test a new application, so the stored advertising id and preferences
 * start out empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ZAdContextTest {
    /**
     * Records calls into native code as strings, in order; clear empties the record and settle
     * waits for pending calls.
     */
    @Rule
    public EngineTrace trace = new EngineTrace();

    /**
     * Building the activity registers its services, and the ad context is then initialized and
     * fetched from the GameServices registry.
     */
    private ZAdContext start() {
        Robolectric.buildActivity(CATSActivity.class).setup();
        ZAdContext.initialize();
        return GameServices.getInstance().get(ZAdContext.class);
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    public void answersAppAndDeviceQueries() throws Exception {
        ZAdContext ads = start();
        // Lets the start's clearing of the cache directory finish first.
        ads.getAdThreadScheduler().shutdown();
        assertTrue(ads.getAdThreadScheduler().awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("1.0", ads.getAppVersion());
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ads_cache"), ads.getCacheFileDir());
        assertEquals(ZAdContext.Orientation.Both, ads.getPreferredDeviceOrientation());
        assertEquals(400, ads.getScreenWidthInDip());
        assertFalse(ads.isTablet());
        assertTrue(ads.hasInternetConnection());
        assertNull(ads.getAdvertisingId());
    }

    @Test
    public void privacyAndTargetingGoToNativeSettings() throws Exception {
        ZAdContext ads = start();
        // Until an AndroidAdSettings instance exists, the context reports COPPA restriction
        // without asking native code.
        assertTrue("restricted until the settings exist", ads.isCoppaRestricted());
        AndroidAdSettings settings = new AndroidAdSettings();
        // Clears the record so that only calls made from here on are compared.
        trace.clear();
        assertFalse(ads.isCoppaRestricted());
        assertFalse("no location permission", ads.isLocationAllowed());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(ads.getCurrentGeoLocation());
        assertTrue(ads.getTargetParametersOnGlThread().isEmpty());
        // Each query went to native code once, in the order asked; the geo-location lookup made no
        // native call.
        List<String> expected = new ArrayList<>();
        expected.add("AndroidAdSettings.nativeIsCoppaRestricted()");
        expected.add("AndroidAdSettings.nativeIsLocationAllowed()");
        expected.add("AndroidAdSettings.nativeGetTargetParameters()");
        assertEquals(expected, trace.calls());
        // After cleanup there are no settings left, so the parameters come back empty and a
        // warning is logged as the fourth traced call.
        settings.cleanup();
        assertTrue(ads.getTargetParameters().isEmpty());
        assertTrue(trace.calls().get(3).startsWith("ZLog.logWarning(\"Ads\", \"`getTargetParameters` was called before"));
    }

    /**
     * Counts the consent events posted on the default bus while it is registered.
     */
    public static class ConsentRecorder {
        int changes;
        @Subscribe public void on(GdprConsentStatusChanged event) { changes++; }
    }

    @Test
    public void consentChangePostsItsEvent() {
        start();
        ConsentRecorder recorder = new ConsentRecorder();
        EventBus.getDefault().register(recorder);
        new AndroidAdSettings().notifyConsentStatusChanged();
        EventBus.getDefault().unregister(recorder);
        assertEquals(1, recorder.changes);
    }

    public static class IdRecorder {
        /**
         * The advertising id is looked up on another thread, so the test waits on this latch
         * instead of polling.
         */
        final CountDownLatch updated = new CountDownLatch(1);
        String id;
        @Subscribe public void on(AdvertisingId.Updated event) { id = event.newAdvertisingId; updated.countDown(); }
    }

    @Test
    public void advertisingIdFallsBackToStoredRandomIdWithoutPlayServices() throws Exception {
        ZAdContext ads = start();
        IdRecorder recorder = new IdRecorder();
        ads.getAdEventBus().register(recorder);
        // Posting this on the default bus starts the id lookup, and the result is posted on the ad
        // context's own bus.
        EventBus.getDefault().post(new DelayedGAIDUpdateStarted());
        assertTrue(recorder.updated.await(20, TimeUnit.SECONDS));
        // With no Play Services, a 36-character random id is made, returned by getAdvertisingId
        // and stored in the activity's preferences under this key.
        assertEquals(36, recorder.id.length());
        assertEquals(recorder.id, ads.getAdvertisingId());
        assertEquals(recorder.id, GameServices.getInstance().getActivity().getPreferences(0).getString("ZAD_PREFS_ADVERTISING_ID_KEY", null));
    }
}
