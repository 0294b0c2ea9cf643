/*
 * Handed to native code under KEYBOARD_MANAGER for its text input; it holds the game activity,
 * the game view and the root layout that the soft keyboard's input view goes into.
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
