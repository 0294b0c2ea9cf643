/*
 * Offered each activity result of the game activity; returning true consumes it, so later
 * listeners are not asked.
 */
package com.zf;

import android.content.Intent;

public interface ActivityResultListener {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
