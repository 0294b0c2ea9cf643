/*
 * Handed to native code under REVIEW_REQUEST to ask the player for a store review; it holds the
 * game activity and view the request is shown over.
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
