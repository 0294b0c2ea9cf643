/*
 * The game library's client for one activity, named after the library. The newest client is
 * current until it is released.
 */
package com.zf;

import android.app.Activity;

public class ActivityClient {
	public static ActivityClient current;

	private Activity activity;
	private final String name;

	public ActivityClient(Activity activity, String name) {
		this.activity = activity;
		this.name = name;
		current = this;
	}

	/**
	 * Drops the activity, so a released client keeps no destroyed activity alive.
	 */
	public void release() {
		activity = null;
	}
}
