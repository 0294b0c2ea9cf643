/*
 * Shows the soft keyboard for native code's text input, in the game's root layout above the game
 * view.
 */
package com.zf;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

public class ZKeyboardManager {
	private final FragmentActivity activity;
	private final GameSurfaceView view;
	private final RelativeLayout rootLayout;

	public ZKeyboardManager(FragmentActivity activity, GameSurfaceView view, RelativeLayout rootLayout) {
		this.activity = activity;
		this.view = view;
		this.rootLayout = rootLayout;
	}
}
