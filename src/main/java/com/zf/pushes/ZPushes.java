/*
 * Push notifications follow the game view's lifecycle through this listener. The push service is
 * not part of this build, so the calls have nothing to do.
 */
package com.zf.pushes;

import com.zf.GameLifecycleListener;

public class ZPushes implements GameLifecycleListener {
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
