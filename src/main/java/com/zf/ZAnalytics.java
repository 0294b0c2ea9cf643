/*
 * The game's analytics front: the activity's start and stop open and close an analytics session,
 * which is reported to the native log. Native code sends its events through it.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

import com.zf.modules.device.ZSystemInfo;
import com.zf3.core.ZLog;

public class ZAnalytics implements GameLifecycleListener {
	private final FragmentActivity activity;
	private final ZSystemInfo systemInfo;
	private final Preferences preferences;

	public ZAnalytics(FragmentActivity activity, ZSystemInfo systemInfo, Preferences preferences) {
		this.activity = activity;
		this.systemInfo = systemInfo;
		this.preferences = preferences;
	}

	public void onStart() {
		ZLog.infoTagged(ZLog.TAG_ANALYTICS, "Session started");
	}

	public void onStop() {
		ZLog.infoTagged(ZLog.TAG_ANALYTICS, "Session ended");
	}

	// A session follows the activity's start and stop, not its pause and resume.
	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnResume() {
	}

	@Override
	public void zOnDestroy() {
	}
}
