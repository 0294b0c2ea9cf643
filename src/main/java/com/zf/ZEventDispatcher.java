/*
 * Collects the integer events that the game view dispatches, in order, for native code, which is
 * handed it under EVENT_DISPATCHER.
 */
package com.zf;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayDeque;

public class ZEventDispatcher {
	private final FragmentActivity activity;
	private final ArrayDeque<Integer> events = new ArrayDeque<>();

	public ZEventDispatcher(FragmentActivity activity) {
		this.activity = activity;
	}

	public synchronized void addEvent(int type) {
		events.add(type);
	}
}
