/*
 * Owns the single Adjust SDK setup and relays the SDK's callbacks to an AdjustAnalyticsConsumer.
 * register creates the instance and adds it to GameServices. The private constructor builds the
 * AdjustConfig, installs this object as every callback listener, starts the SDK and subscribes to
 * activity lifecycle events on the event bus. Each callback goes straight to the consumer when one
 * is set; otherwise it is wrapped in a Runnable and kept in pendingEvents until setConsumer
 * supplies one. Lifecycle events forward pause, resume and launch deep links to the SDK.
 */
package com.zf3.analytics;

import services.GameServices;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.NewIntentReceived;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class AdjustSdkBridge implements OnAttributionChangedListener,
										OnEventTrackingSucceededListener, OnEventTrackingFailedListener,
										OnSessionTrackingSucceededListener, OnSessionTrackingFailedListener,
										OnDeeplinkResponseListener
{
	private static final String TAG = "Adjust [J]";

	/**
	 * Constructing the bridge is what starts Adjust; AdjustAnalyticsConsumer later finds this
	 * instance through GameServices.get.
	 */
	public static void register()
	{
		GameServices.getInstance().register(new AdjustSdkBridge());
	}

	// delivery
	private AdjustAnalyticsConsumer consumer = null;
	/**
	 * These helpers run only from queued Runnables, which setConsumer executes after assigning a
	 * non-null consumer, so consumer is set when they dereference it.
	 */
	private void deliverDeeplink(Uri uri){ consumer.deeplinkResponse(uri.toString()); }
	private void deliverAttribution(AdjustAttribution attr){
		consumer.attributionChanged( attributionToMap( attr ) );
	}
	private void deliverEventFailure(AdjustEventFailure event){ consumer.eventTrackingFailed(event.eventToken); }
	private void deliverEventSuccess(AdjustEventSuccess event){ consumer.eventTrackingSucceeded(event.eventToken); }
	private void deliverSessionFailure(AdjustSessionFailure session){ consumer.sessionTrackingFailed(session.message); }
	private void deliverSessionSuccess(AdjustSessionSuccess session){ consumer.sessionTrackingSucceeded(session.message); }

	// tools
	static HashMap<String,String> attributionToMap(AdjustAttribution attr)
	{
		// Copies only fields that are non-null and non-empty, so a missing key means an absent
		// value; a null attribution gives an empty map rather than null.
		HashMap<String,String> map = new HashMap<>();
		if( attr == null )
			return map;

		if( attr.trackerToken != null && !attr.trackerToken.isEmpty() )
			map.put( "trackerToken", attr.trackerToken );

		if( attr.trackerName != null && !attr.trackerName.isEmpty() )
			map.put( "trackerName", attr.trackerName );

		if( attr.network != null && !attr.network.isEmpty() )
			map.put( "network", attr.network );

		if( attr.campaign != null && !attr.campaign.isEmpty() )
			map.put( "campaign", attr.campaign );

		if( attr.adgroup != null && !attr.adgroup.isEmpty() )
			map.put( "adgroup", attr.adgroup );

		if( attr.creative != null && !attr.creative.isEmpty() )
			map.put( "creative", attr.creative );

		if( attr.clickLabel != null && !attr.clickLabel.isEmpty() )
			map.put( "clickLabel", attr.clickLabel );

		if( attr.adid != null && !attr.adid.isEmpty() )
			map.put( "adid", attr.adid );

		if( attr.costType != null && !attr.costType.isEmpty() )
			map.put( "costType", attr.costType );

		// costAmount is a boxed Double, so NaN is skipped as well as null, and a value such as 1.5
		// is stored as the string "1.5".
		if( null != attr.costAmount && !attr.costAmount.isNaN() )
			map.put( "costAmount", attr.costAmount.toString() );

		if( attr.costCurrency != null && !attr.costCurrency.isEmpty() )
			map.put( "costCurrency", attr.costCurrency );

		return map;
	}

	// context retrieval
	private static Context getAppContext()
	{
		// Prefers the application context behind the current context and falls back to
		// GameServices' application context when there is none.
		Context ctx = GameServices.getInstance().getContext();
		if( ctx != null )
			return ctx.getApplicationContext();

		return GameServices.getInstance().getApplication();
	}

	// config
	private final AdjustConfig config;
	/**
	 * Package-private so AdjustAnalyticsConsumer can change the same config instance that was
	 * passed to Adjust.onCreate.
	 */
	AdjustConfig getConfig(){ return config; }

	// delivers queued callbacks once a consumer is set
	synchronized void setConsumer(AdjustAnalyticsConsumer cons)
	{
		// Replays queued callbacks in arrival order while holding the same lock as the listeners,
		// so no new callback can be delivered or queued between the replay and the clear. Passing
		// null only detaches, and later callbacks queue again until another consumer is set.
		consumer = cons;
		if( consumer != null ){
			Log.d(TAG, "setConsumer: " + pendingEvents.size() + " events pending");
			for(Runnable event : pendingEvents)
				event.run();

			pendingEvents.clear();
		}
	}

	@Override
	public synchronized boolean launchReceivedDeeplink(Uri uri)
	{
		// A null uri is only logged; the method still returns true to the SDK.
		if( uri == null ){
			Log.e(TAG, "launchReceivedDeeplink: null");
		}
		else {
			Log.d( TAG, "launchReceivedDeeplink: " + uri.toString() );
			if( consumer != null )
				consumer.deeplinkResponse( uri.toString() );
			else
				pendingEvents.add(()->{ deliverDeeplink(uri); });
		}
		return true;
	}

	@Override
	public synchronized void onAttributionChanged(AdjustAttribution attribution)
	{
		if( attribution == null ){
			Log.e(TAG, "onAttributionChanged: null");
		}
		else {
			Log.d( TAG, "onAttributionChanged: " + attribution.toString() );
			if( consumer != null ) {
				consumer.attributionChanged( attributionToMap( attribution ) );
			}
			else{
				pendingEvents.add(() -> {deliverAttribution( attribution ); });
			}
		}
	}

	/**
	 * When the activity was started with a data URI, reports it to Adjust as the URL that opened
	 * the app.
	 */
	@Subscribe
	@SuppressWarnings("unused")
	public void onCreate(GameActivityOnCreateCalled evt)
	{
		Intent intent = GameServices.getInstance().getActivity().getIntent();
		if( intent != null ) {
			Uri deeplink = intent.getData();
			if( deeplink != null )
				Adjust.appWillOpenUrl( deeplink, getAppContext() );
		}
	}

	@Override
	public synchronized void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData)
	{
		// Same pattern as the other listeners: log null, deliver directly when a consumer exists,
		// otherwise queue the response object for replay.
		if( eventFailureResponseData == null ){
			Log.e(TAG, "onFinishedEventTrackingFailed: null");
		}
		else {
			if( consumer != null )
				consumer.eventTrackingFailed( eventFailureResponseData.eventToken );
			else
				pendingEvents.add(()->{deliverEventFailure( eventFailureResponseData );});
		}
	}

	@Override
	public synchronized void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData)
	{
		if( eventSuccessResponseData == null ){
			Log.e(TAG, "onFinishedEventTrackingSucceeded: null");
		}
		else {
			if( consumer != null )
				consumer.eventTrackingSucceeded( eventSuccessResponseData.eventToken );
			else
				pendingEvents.add(()->{deliverEventSuccess( eventSuccessResponseData );});
		}
	}

	@Override
	public synchronized void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData)
	{
		if( sessionFailureResponseData == null ){
			Log.e(TAG, "onFinishedSessionTrackingFailed: null");
		}
		else {
			if( consumer != null )
				consumer.sessionTrackingFailed( sessionFailureResponseData.message );
			else
				pendingEvents.add(()->{deliverSessionFailure( sessionFailureResponseData );});
		}
	}

	@Override
	public synchronized void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData)
	{
		if( sessionSuccessResponseData == null ){
			Log.e(TAG, "onFinishedSessionTrackingSucceeded: null");
		}
		else {
			if( consumer != null )
				consumer.sessionTrackingSucceeded( sessionSuccessResponseData.message );
			else
				pendingEvents.add(()->{deliverSessionSuccess( sessionSuccessResponseData );});
		}
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onNewIntent(NewIntentReceived evt)
	{
		// Reads the URI from the activity's intent, the same way onCreate does.
		Intent intent = GameServices.getInstance().getActivity().getIntent();
		if( intent != null ) {
			Uri deeplink = intent.getData();
			if( deeplink != null )
				Adjust.appWillOpenUrl( deeplink, getAppContext() );
		}
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onPause(GameActivityOnPauseCalled evt)
	{
		// Pause and resume are forwarded so the SDK can track session time while the game activity
		// is in the foreground.
		Adjust.onPause();
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onResume(GameActivityOnResumeCalled evt)
	{
		Adjust.onResume();
	}

	// constructor
	private final List<Runnable> pendingEvents = new ArrayList<>();

	/**
	 * Private so instances come only from register.
	 */
	private AdjustSdkBridge()
	{
		// initialise and configure Adjust
		config = new AdjustConfig( getAppContext(), "", AdjustConfig.ENVIRONMENT_PRODUCTION );
		// Sends SDK traffic through the India URL strategy rather than the default endpoints.
		config.setUrlStrategy( AdjustConfig.URL_STRATEGY_INDIA );

		// The listeners are set before Adjust.onCreate receives this config, and each one routes
		// into the deliver-or-queue methods above.
		config.setOnAttributionChangedListener( this );
		config.setOnEventTrackingSucceededListener( this );
		config.setOnEventTrackingFailedListener( this );
		config.setOnSessionTrackingSucceededListener( this );
		config.setOnSessionTrackingFailedListener( this );
		config.setOnDeeplinkResponseListener( this );
		Adjust.onCreate( config );

		// Registering last means the lifecycle handlers can only fire after the SDK has been
		// started.
		GameServices.getInstance().getEventBus().register( this );

		Log.d(TAG, "Initialised: " + Adjust.getSdkVersion());
	}
}
