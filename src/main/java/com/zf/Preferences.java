/*
 * The game's key-value store, kept in the app's private shared preferences; native code reads and
 * writes it through the game view.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private final SharedPreferences preferences;

	public Preferences(Context context) {
		preferences = context.getSharedPreferences("game", Context.MODE_PRIVATE);
	}
}
