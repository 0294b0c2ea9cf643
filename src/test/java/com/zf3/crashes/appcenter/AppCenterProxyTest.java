/*
 * App Center stops at its gate.
 */
package com.zf3.crashes.appcenter;

import static org.junit.Assert.*;

import com.microsoft.appcenter.AppCenter;
import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCenterProxyTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void initStopsAtItsGate() {
        Robolectric.buildActivity(CATSActivity.class).setup();
        // The handler is saved before init so the test can check that init leaves it in place.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        AppCenterProxy proxy = new AppCenterProxy();
        AppCenterProxy.initAppcenter();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        // The SDK is not configured, and no minidump path is given.
        assertFalse(AppCenter.isConfigured());
        assertNull(proxy.minidumpPath());
        // The last engine call must be the verbose "init native part" line under the AppCenter
        // tag.
        assertEquals("ZLog.logVerbose(\"AppCenter\", \"init native part\")", trace.calls().get(trace.calls().size() - 1));
    }
}
