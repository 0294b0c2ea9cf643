/*
 * Receives the game view's pause, resume and destroy callbacks, in the order the listeners were
 * added to the view.
 */
package com.zf;

public interface GameLifecycleListener {
	void zOnPause();

	void zOnResume();

	void zOnDestroy();
}
