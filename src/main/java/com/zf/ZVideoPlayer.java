/*
 * Plays the game's videos over the game activity for native code.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

public class ZVideoPlayer {
	private final FragmentActivity activity;

	public ZVideoPlayer(FragmentActivity activity) {
		this.activity = activity;
	}
}
