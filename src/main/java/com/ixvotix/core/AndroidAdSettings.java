/*
 * Exposes ad settings answered by native code. Constructing it puts the object into the service
 * registry, and cleanup replaces that entry with null. A consent change hands a new
 * GdprConsentStatusChanged event to the registry's event bus.
 */
package com.ixvotix.core;

import java.util.HashMap;

import services.GameServices;

public class AndroidAdSettings {
	public AndroidAdSettings() {
		GameServices.getInstance().register(this);
	}

	public void cleanup() {
		GameServices.getInstance().put(AndroidAdSettings.class, null);
	}

	public void notifyConsentStatusChanged() {
		GameServices.getInstance().getEventBus().post(new GdprConsentStatusChanged());
	}

	public native boolean nativeIsCoppaRestricted();
	public native boolean nativeIsLocationAllowed();
	public native boolean nativeIsConsentGiven();
	public native HashMap<String, String> nativeGetTargetParameters();
}
