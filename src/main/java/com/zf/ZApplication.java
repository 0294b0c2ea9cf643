/*
 * App-wide setup: gives the service registry the application and its context, registers the
 * app-wide services that the game view looks up, and starts the Adjust bridge before the first
 * activity, so it sees that activity's creation.
 */
package com.zf;

import android.app.Application;

import services.GameServices;

import com.zf.modules.device.ZSystemInfo;
import com.zf3.analytics.AdjustSdkBridge;

public class ZApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		GameServices.getInstance().setApplication(this);
		GameServices.getInstance().setContext(this);
		// No activity is set yet, so both are kept app-scoped across activities.
		GameServices.getInstance().put(Preferences.class, new Preferences(this));
		GameServices.getInstance().put(ZSystemInfo.class, new ZSystemInfo(this));
		AdjustSdkBridge.register();
	}
}
