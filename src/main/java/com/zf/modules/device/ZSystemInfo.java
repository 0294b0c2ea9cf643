/*
 * The game's source of device and system information, kept app-wide; it holds the application
 * context it answers from.
 */
package com.zf.modules.device;

import android.content.Context;

public class ZSystemInfo {
	private final Context context;

	public ZSystemInfo(Context context) {
		this.context = context;
	}
}
