/*
 * Handed to native code under PUSH_LOCAL_SCHEDULER to schedule the game's local notifications;
 * it holds the game activity.
 */
package com.zf.pushes;

import androidx.fragment.app.FragmentActivity;

public class ZPushesLocalScheduler {
	private final FragmentActivity activity;

	public ZPushesLocalScheduler(FragmentActivity activity) {
		this.activity = activity;
	}
}
