/*
 * Native code's video player, handed to it under VIDEO_PLAYER; it holds the game activity that
 * videos play over.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

public class ZVideoPlayer {
	private final FragmentActivity activity;

	public ZVideoPlayer(FragmentActivity activity) {
		this.activity = activity;
	}
}
