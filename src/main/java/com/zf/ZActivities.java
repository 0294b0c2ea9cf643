/*
 * Handed to native code under ACTIVITIES to open other activities and web pages; it holds the game
 * activity they are opened from.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

public class ZActivities {
	private final FragmentActivity activity;

	public ZActivities(FragmentActivity activity) {
		this.activity = activity;
	}
}
