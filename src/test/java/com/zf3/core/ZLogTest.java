/*
 * Log lines reach the engine's sinks.
 */
package com.zf3.core;

import static org.junit.Assert.*;

import com.zaldelix.cats.EngineTrace;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZLogTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void eachSeverityReachesItsEngineSink() throws Exception {
        // Done before any ZLog call so that each call below is printed by the engine.
        Class.forName("com.zf.GameSurfaceView"); // loads libCATS, as the game view does
        ZLog.verboseTagged("Input", "v");
        // Untagged calls must reach the engine with an empty tag, as in logDebug("", "d").
        ZLog.debugUntagged("d");
        ZLog.infoTagged(ZLog.TAG_ADS, "i");
        ZLog.warningPlain("w");
        ZLog.errorTaggedWithThrowable("Net", "e", new IllegalStateException("boom"));
        // Only the first four calls are compared exactly, since the error line holds a stack trace
        // whose frames vary.
        assertEquals(Arrays.asList("ZLog.logVerbose(\"Input\", \"v\")", "ZLog.logDebug(\"\", \"d\")",
                "ZLog.logInfo(\"Ads\", \"i\")", "ZLog.logWarning(\"\", \"w\")"), trace.calls().subList(0, 4));
        String error = trace.calls().get(4);
        // The throwable is added after a newline as its class, message and "\tat" frames; the
        // printed newlines and tab appear escaped as \n and \t.
        assertTrue(error, error.startsWith("ZLog.logError(\"Net\", \"e\\njava.lang.IllegalStateException: boom\\n\\tat "));
    }
}
