/*
 * Answers the game's questions about the device and the system from the application context.
 */
package com.zf.modules.device;

import android.content.Context;

public class ZSystemInfo {
	private final Context context;

	public ZSystemInfo(Context context) {
		this.context = context;
	}
}
