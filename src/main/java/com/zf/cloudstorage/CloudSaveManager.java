/*
 * Keeps the game's saves in the platform's cloud storage. The cloud needs the platform's signed-in
 * game service, which this build does not have, so a flush has nothing to send; it is reported to
 * the native log.
 */
package com.zf.cloudstorage;

import com.zf.GameSurfaceView;
import com.zf3.core.ZLog;

public class CloudSaveManager implements SaveManager {
	private final GameSurfaceView view;
	private final ZNativeCloudStorageDelegate delegate;

	public CloudSaveManager(GameSurfaceView view, ZNativeCloudStorageDelegate delegate) {
		this.view = view;
		this.delegate = delegate;
	}

	@Override
	public void flush() {
		ZLog.debugTagged(ZLog.TAG_PREFERENCES, "Saves flushed");
	}
}
