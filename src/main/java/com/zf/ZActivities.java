/*
 * Opens other activities and web pages from the game activity for native code.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

public class ZActivities {
	private final FragmentActivity activity;

	public ZActivities(FragmentActivity activity) {
		this.activity = activity;
	}
}
