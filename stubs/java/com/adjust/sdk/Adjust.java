/*
 * Stand-in for the Adjust SDK v4 (an ad-attribution service; no registry serves the SDK). It
 * sends nothing anywhere: it keeps the config that onCreate gets, logs what it is told under the
 * tag "Adjust", and calls the config's listeners as the SDK would once its server had answered.
 * The first resume after onCreate tracks a session; a tracked event succeeds unless its token is
 * empty; a URL the app was opened with attributes the install to the tracker, campaign, adgroup
 * and creative in its adjust_* parameters, and with a new attribution its deep_link parameter is
 * handed on as a deferred deep link.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static String adid;
    private static AdjustAttribution attribution;
    private static boolean sessionTracked;

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        adid = UUID.randomUUID().toString().replace("-", "");
        attribution = null;
        sessionTracked = false;
        Log.d(TAG, "onCreate " + adjustConfig.environment + " " + adjustConfig.urlStrategy);
    }

    public static synchronized void onResume() {
        Log.d(TAG, "onResume");
        if (config == null || sessionTracked) {
            return;
        }
        sessionTracked = true;
        if (config.onSessionTrackingSucceededListener != null) {
            AdjustSessionSuccess success = new AdjustSessionSuccess();
            success.message = "Session tracked";
            config.onSessionTrackingSucceededListener.onFinishedSessionTrackingSucceeded(success);
        }
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent " + event.eventToken + " " + event.callbackParameters
                + " revenue " + event.revenue + " " + event.currency + " order " + event.orderId);
        if (config == null) {
            return;
        }
        if (event.eventToken == null || event.eventToken.isEmpty()) {
            if (config.onEventTrackingFailedListener != null) {
                AdjustEventFailure failure = new AdjustEventFailure();
                failure.eventToken = event.eventToken;
                config.onEventTrackingFailedListener.onFinishedEventTrackingFailed(failure);
            }
            return;
        }
        if (config.onEventTrackingSucceededListener != null) {
            AdjustEventSuccess success = new AdjustEventSuccess();
            success.eventToken = event.eventToken;
            config.onEventTrackingSucceededListener.onFinishedEventTrackingSucceeded(success);
        }
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.d(TAG, "trackAdRevenue " + adRevenue.source + " " + adRevenue.revenue + " " + adRevenue.currency
                + " network " + adRevenue.adRevenueNetwork + " unit " + adRevenue.adRevenueUnit
                + " placement " + adRevenue.adRevenuePlacement);
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        Log.d(TAG, "appWillOpenUrl " + url);
        if (config == null) {
            return;
        }
        String tracker = url.getQueryParameter("adjust_tracker");
        if (tracker != null && (attribution == null || !tracker.equals(attribution.trackerToken))) {
            attribution = new AdjustAttribution();
            attribution.trackerToken = tracker;
            attribution.campaign = url.getQueryParameter("adjust_campaign");
            attribution.adgroup = url.getQueryParameter("adjust_adgroup");
            attribution.creative = url.getQueryParameter("adjust_creative");
            attribution.adid = adid;
            if (config.onAttributionChangedListener != null) {
                config.onAttributionChangedListener.onAttributionChanged(attribution);
            }
            String deeplink = url.getQueryParameter("deep_link");
            if (deeplink != null && config.onDeeplinkResponseListener != null) {
                config.onDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse(deeplink));
            }
        }
    }

    public static synchronized String getAdid() {
        return adid;
    }

    public static synchronized AdjustAttribution getAttribution() {
        return attribution;
    }

    public static String getSdkVersion() {
        return "android4.38.0-stand-in";
    }
}
