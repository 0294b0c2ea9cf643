/*
 * Native code's sound player, handed to it under SOUND_PLAYER; it holds the app's assets, where
 * the game's sounds are.
 */
package com.zf;

import android.content.res.AssetManager;

public class ZSoundPlayer {
	private final AssetManager assets;

	public ZSoundPlayer(AssetManager assets) {
		this.assets = assets;
	}
}
