/*
 * The game view's GL renderer: the surface and frame callbacks, input and lifecycle calls go to
 * the game engine in the CATS library. Touch events arrive on the UI thread and are copied into a
 * queue; each frame on the GL thread first hands the queued events to the engine in order, then
 * renders. Pausing clears the queue, so touches that no frame has taken yet are dropped.
 */
package com.zf;

import android.content.res.AssetManager;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ZRenderer implements GLSurfaceView.Renderer {
	/**
	 * Set by the view before the renderer is installed; the engine loads its assets through it.
	 */
	public AssetManager assetManager;
	private final ArrayList<MotionEvent> touchQueue = new ArrayList<>();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeInit(assetManager);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		deliverTouches();
		nativeRender();
	}

	public boolean onTouchEvent(MotionEvent event) {
		synchronized (touchQueue) {
			touchQueue.add(MotionEvent.obtain(event));
		}
		return true;
	}

	private void deliverTouches() {
		ArrayList<MotionEvent> events;
		synchronized (touchQueue) {
			events = new ArrayList<>(touchQueue);
			touchQueue.clear();
		}
		for (MotionEvent event : events) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE) {
				// A move carries every pointer; the other actions concern only the pointer at the
				// action index.
				for (int i = 0; i < event.getPointerCount(); ++i)
					nativeTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
			} else {
				int index = event.getActionIndex();
				nativeTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
			}
			event.recycle();
		}
	}

	public void clearTouchQueue() {
		synchronized (touchQueue) {
			for (MotionEvent event : touchQueue)
				event.recycle();
			touchQueue.clear();
		}
	}

	/**
	 * The values are in the device's natural orientation; the engine turns them by the display
	 * rotation it is given.
	 */
	public void onSensorChanged(SensorEvent event, int rotation) {
		nativeSensorChanged(event.sensor.getType(), event.values[0], event.values[1], event.values[2], rotation);
	}

	private native void nativeInit(AssetManager assetManager);
	private native void nativeResize(int width, int height);
	private native void nativeRender();
	private native void nativeTouch(int action, int pointerId, float x, float y);
	private native void nativeSensorChanged(int sensorType, float x, float y, float z, int rotation);

	public native boolean nativeBackPressed();
	public native void nativeMenuPressed();
	public native void nativeOnPause();
	public native void nativeOnResume();
	public native void nativeOnDestroy();
	public native void nativeSaveState(Bundle outState);
	public native void nativeRestoreState(Bundle savedInstanceState);
	public native void nativeSurfaceViewDisplayCutoutApplied(int top, int bottom, int left, int right);
}
