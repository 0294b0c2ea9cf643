/*
 * Plays the game's sounds from the app's assets for native code.
 */
package com.zf;

import android.content.res.AssetManager;

public class ZSoundPlayer {
	private final AssetManager assets;

	public ZSoundPlayer(AssetManager assets) {
		this.assets = assets;
	}
}
