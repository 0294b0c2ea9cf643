/*
 * Asks the player for a store review on behalf of native code, over the game activity.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

public class ZReviewRequest {
	private final FragmentActivity activity;
	private final GameSurfaceView view;

	public ZReviewRequest(FragmentActivity activity, GameSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}
}
