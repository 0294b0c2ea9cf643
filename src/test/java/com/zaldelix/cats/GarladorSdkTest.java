/*
 * The app's bridge to the SDK stops at its gate.
 */
package com.zaldelix.cats;

import static org.junit.Assert.*;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.SdkTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import services.GameServices;

/**
 * Robolectric runs the app, activity and main looper inside the JVM, so the SDK calls below run
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorSdkTest {
    @Rule
    public SdkTests sdk = new SdkTests();
    /**
     * After the test, the rule posts the activity destroy event and resets the GameServices
     * registry, so the next test starts with an empty registry.
     */
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void appAndNativeBridgeStopAtTheSdkGate() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CATSApplication);
        GarladorSdk.onApplicationCreate(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(CATSActivity.class).setup();
        // The test expects the bridge built with handle 7 not to register itself in GameServices.
        GarladorSdk bridge = new GarladorSdk(7);
        assertNull(GameServices.getInstance().get(GarladorSdk.class));
        bridge.setDebug(true);
        bridge.notifyRenderComplete();
        bridge.submitDebugData();
        // Calls that post to the UI thread find no SDK there and do nothing.
        bridge.captureFrame();
        bridge.startRecording();
        bridge.setFrameRate(20);
        // Draining the main looper runs whatever the three calls above posted, and the pause gives
        // work on other threads time to finish before the checks.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        // None of the calls configured the SDK, so its singleton is still null.
        assertNull(Garlador.getInstance());
        List<String> sdkLog = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
            sdkLog.add(item.msg);
        }
        // The last line under the Garlador tag must be the refusal from submitDebugData, so the
        // later calls logged nothing under that tag; the whole log is the failure message.
        assertTrue(sdkLog.toString(), sdkLog.get(sdkLog.size() - 1).startsWith("Not submitting debug data since the SDK hasn't been configured yet"));
    }
}
