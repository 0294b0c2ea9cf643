/*
 * Forwards game analytics calls to the Adjust SDK: events with callback parameters and optional
 * revenue, purchases, ad revenue, and lookups of the Adjust id and attribution. init makes this
 * object the consumer of AdjustSdkBridge, which then pushes SDK callbacks into the native methods
 * at the end; cleanup detaches it, so later callbacks queue again.
 */
package com.zf3.analytics;

import services.GameServices;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;

import java.util.HashMap;
import java.util.Map;

public class AdjustAnalyticsConsumer
{
	private static final String TAG = "Adjust [J]";
	
	public void init()
	{
		// Setting the consumer also replays every callback the bridge queued before this point, so
		// native handlers can fire during init.
		GameServices.getInstance().get(AdjustSdkBridge.class).setConsumer( this );
	}
	
	public void cleanup()
	{
		GameServices.getInstance().get(AdjustSdkBridge.class).setConsumer( null );
	}

	public void setUserId(String id)
	{
		GameServices.getInstance().get(AdjustSdkBridge.class).getConfig().setExternalDeviceId( id );
	}

	public String getAnalyticsUserId()
	{
		return Adjust.getAdid();
	}

	public void postEvent(String state, HashMap<String, Object> payload, final HashMap<String, Object> purchase)
	{
		AdjustEvent event = new AdjustEvent( state );
		for( Map.Entry<String,Object> pair : payload.entrySet() ){
			// Every value is sent as its toString text, so a null value in payload throws.
			event.addCallbackParameter( pair.getKey(), pair.getValue().toString() );
		}

		// purchase must be non-null; when it has entries, Price must be a Double and Currency and
		// OrderId Strings, or the casts throw.
		if( !purchase.isEmpty() ) {
			Double price = (Double)purchase.get("Price");
			String currency = (String)purchase.get("Currency");
			String orderId = (String)purchase.get("OrderId");
			event.setRevenue( price, currency );
			event.setOrderId( orderId );
		}

		Adjust.trackEvent( event );
	}

	public void postPurchase(final String item, double price, final String currency)
	{
		AdjustEvent event = new AdjustEvent( item );
		event.setRevenue( price, currency );
		Adjust.trackEvent( event );
	}

	public void postAdRevenue(double price, final HashMap<String, Object> originalParams)
	{
		Log.d(TAG, "Tracking ad revenue of " + price + "$");
		// The revenue source and the USD currency are fixed; Network, Unit and Placement are
		// copied only when present.
		AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue( "ironsource_sdk" );
		adjustAdRevenue.setRevenue( price, "USD" );
		if( !originalParams.isEmpty() ){
			String network = (String)originalParams.get( "Network" );
			if( network != null )
				adjustAdRevenue.setAdRevenueNetwork( network );
			String unit = (String)originalParams.get( "Unit" );
			if( unit != null )
				adjustAdRevenue.setAdRevenueUnit( unit );
			String placement = (String)originalParams.get( "Placement" );
			if( placement != null )
				adjustAdRevenue.setAdRevenuePlacement( placement );
		}
		Adjust.trackAdRevenue( adjustAdRevenue );
		Log.d(TAG, "Ad revenue tracked");
	}

	public HashMap<String, String> getAttribution()
	{
		AdjustAttribution attr = Adjust.getAttribution();
		if( null != attr )
			return AdjustSdkBridge.attributionToMap( attr );

		return new HashMap<>();
	}

	/**
	 * Implemented on the native side; AdjustSdkBridge calls these with the SDK callback data.
	 */
	native void attributionChanged(HashMap payload);
	native void deeplinkResponse(String url);
	native void sessionTrackingSucceeded(String message);
	native void sessionTrackingFailed(String message);
	native void eventTrackingSucceeded(String eventToken);
	native void eventTrackingFailed(String eventToken);
}
