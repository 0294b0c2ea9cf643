/*
 * Device info answered from the running app.
 */
package com.zf3.deviceinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Robolectric tests of what AndroidDeviceInfo reports from the running app: build fields, the
 * default locale, app version, battery, memory, notification importance, the secure Android id and
 * root state. They also check tablet detection on a wide screen, and that with no activity built
 * the type is "phone" and an error is logged. The EngineTrace rule collects the recorded calls so
 * the last test can inspect them.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceInfoTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void answersFromTheRunningApp() {
        // Set before the activity is built, so languageCode and countryCode below must give "de"
        // and "AT".
        Locale.setDefault(new Locale("de", "AT"));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Sent sticky so the intent is still there when batteryLevel reads it later: level 45 on a
        // scale of 100 must come back as 0.45.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        Robolectric.buildActivity(CATSActivity.class).setup();
        // Before the secure setting is written the id is "UNDEFINED". The later check expects
        // "a1b2", so the id must be read on each call rather than kept from setup.
        assertEquals("UNDEFINED", AndroidDeviceInfo.androidId());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");

        assertEquals(Build.MODEL, AndroidDeviceInfo.model());
        assertEquals(Build.MANUFACTURER, AndroidDeviceInfo.manufacturer());
        assertEquals(Build.VERSION.RELEASE, AndroidDeviceInfo.getOSVersion());
        assertEquals("de", AndroidDeviceInfo.languageCode());
        assertEquals("AT", AndroidDeviceInfo.countryCode());
        assertEquals("1.0", AndroidDeviceInfo.appVersion());
        assertEquals(0.45f, AndroidDeviceInfo.batteryLevel(), 1e-6);
        assertTrue(AndroidDeviceInfo.totalMemory() >= 0);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Importance DEFAULT must count as enabled and NONE as disabled. Switching the importance
        // between two calls checks that it is looked up each time.
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertTrue(AndroidDeviceInfo.areNotificationsEnabled());
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(AndroidDeviceInfo.areNotificationsEnabled());
        assertEquals("a1b2", AndroidDeviceInfo.androidId());
        assertFalse(AndroidDeviceInfo.isRooted());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void largeScreenIsTablet() {
        // With the 800dp-wide xhdpi screen from the qualifiers above, the built activity must be
        // judged a tablet.
        Robolectric.buildActivity(CATSActivity.class).setup();
        assertTrue(AndroidDeviceInfo.isTablet());
        assertEquals("tablet", AndroidDeviceInfo.type());
    }

    @Test
    public void withoutActivityIsPhoneAndLogsError() throws Exception {
        // Loads and initializes this class while no activity has been built in this test.
        Class.forName("com.zf.GameSurfaceView"); // libCATS
        assertEquals("phone", AndroidDeviceInfo.type());
        // The first recorded call must be the error log about a missing valid Activity; the full
        // call list serves as the failure message.
        assertTrue(trace.calls().toString(), trace.calls().get(0).startsWith("ZLog.logError(\"AndroidDeviceInfo\", \"Valid Activity instance"));
    }
}
