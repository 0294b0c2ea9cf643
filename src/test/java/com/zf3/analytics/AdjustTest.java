/*
 * The Adjust bridge and consumer: queued callbacks, events, purchases and ad revenue.
 */
package com.zf3.analytics;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustSessionFailure;
import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.EngineTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import services.GameServices;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    private List<String> consumerCalls() {
        List<String> calls = new ArrayList<>();
        for (String call : trace.calls()) {
            if (call.startsWith("AdjustAnalyticsConsumer")) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Test
    public void callbacksBeforeInitAreQueuedThenDelivered() {
        // The test expects the bridge in GameServices before any activity exists.
        AdjustSdkBridge bridge = GameServices.getInstance().get(AdjustSdkBridge.class);
        assertNotNull("registered at app start", bridge);
        Robolectric.buildActivity(CATSActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://cats.example/open?adjust_tracker=abc1&adjust_campaign=spring&deep_link=cats%3A%2F%2Fgift"))).setup();
        bridge.onFinishedSessionTrackingFailed(new AdjustSessionFailure());
        // With no consumer yet, the failure is held and nothing reaches the engine.
        assertTrue(consumerCalls().isEmpty());

        AdjustAnalyticsConsumer consumer = new AdjustAnalyticsConsumer();
        // init() must replay everything held so far, in order: attribution, deep link, session
        // success, and then the failure with a null message.
        consumer.init();
        List<String> calls = consumerCalls();
        assertEquals(4, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("AdjustAnalyticsConsumer.attributionChanged\\(.*trackerToken=abc1.*\\)"));
        assertTrue(calls.get(0), calls.get(0).contains("campaign=spring"));
        assertEquals("AdjustAnalyticsConsumer.deeplinkResponse(\"cats://gift\")", calls.get(1));
        assertEquals("AdjustAnalyticsConsumer.sessionTrackingSucceeded(\"Session tracked\")", calls.get(2));
        assertEquals("AdjustAnalyticsConsumer.sessionTrackingFailed(null)", calls.get(3));
        // The consumer keeps the attribution as a map, whose tracker token comes from the launch
        // URL.
        assertEquals("abc1", consumer.getAttribution().get("trackerToken"));
        assertNotNull(consumer.getAnalyticsUserId());
    }

    @Test
    public void eventsPurchasesAndAdRevenueReachAdjustAndEngine() {
        Robolectric.buildActivity(CATSActivity.class).setup();
        AdjustAnalyticsConsumer consumer = new AdjustAnalyticsConsumer();
        consumer.init();
        // Clears the trace so only the calls made below are counted.
        trace.clear();
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("level", 3);
        HashMap<String, Object> purchase = new HashMap<>();
        purchase.put("Price", 1.99);
        purchase.put("Currency", "EUR");
        // Price, Currency and OrderId are the keys for the purchase data, and they are expected
        // together in the Adjust trackEvent log line.
        purchase.put("OrderId", "o-1");
        consumer.postEvent("lvlup", payload, purchase);
        consumer.postPurchase("gems", 0.99, "USD");
        // An empty event name and a failure reported after cleanup() must together give exactly
        // one eventTrackingFailed with an empty name.
        consumer.postEvent("", new HashMap<>(), new HashMap<>());
        HashMap<String, Object> ad = new HashMap<>();
        ad.put("Network", "net");
        ad.put("Placement", "menu");
        // With no ad unit key given, the Adjust log line shows unit null, the currency USD and the
        // source ironsource_sdk.
        consumer.postAdRevenue(0.25, ad);
        consumer.cleanup();
        GameServices.getInstance().get(AdjustSdkBridge.class).onFinishedEventTrackingFailed(new AdjustEventFailure());

        List<String> calls = consumerCalls();
        assertEquals(3, calls.size());
        assertEquals("AdjustAnalyticsConsumer.eventTrackingSucceeded(\"lvlup\")", calls.get(0));
        assertEquals("AdjustAnalyticsConsumer.eventTrackingSucceeded(\"gems\")", calls.get(1));
        assertEquals("AdjustAnalyticsConsumer.eventTrackingFailed(\"\")", calls.get(2));
        List<String> adjust = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            adjust.add(item.msg);
        }
        assertTrue(adjust.toString(), adjust.contains("trackEvent lvlup {level=3} revenue 1.99 EUR order o-1"));
        assertTrue(adjust.toString(), adjust.contains("trackAdRevenue ironsource_sdk 0.25 USD network net unit null placement menu"));
    }
}
