/*
 * Schedules the game's local notifications for native code.
 */
package com.zf.pushes;

import androidx.fragment.app.FragmentActivity;

public class ZPushesLocalScheduler {
	private final FragmentActivity activity;

	public ZPushesLocalScheduler(FragmentActivity activity) {
		this.activity = activity;
	}
}
