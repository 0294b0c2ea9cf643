/*
 * Keeps the game's saves; flush writes out the ones still pending.
 */
package com.zf.cloudstorage;

public interface SaveManager {
	void flush();
}
