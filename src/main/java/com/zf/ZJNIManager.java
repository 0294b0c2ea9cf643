/*
 * The helper objects that native code looks up by string key, such as the sound player or the
 * save manager. Putting a key again replaces its object; an absent key gives null.
 */
package com.zf;

import java.util.HashMap;

public class ZJNIManager {
	private final HashMap<String, Object> objects = new HashMap<>();

	public synchronized void put(String key, Object object) {
		objects.put(key, object);
	}

	public synchronized Object get(String key) {
		return objects.get(key);
	}
}
