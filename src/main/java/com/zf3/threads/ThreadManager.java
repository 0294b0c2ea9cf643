/*
 * Runs tasks on the game thread, which is the GL thread of the game's surface view. The game
 * activity registers one per activity, so it is dropped with the other activity-scoped services.
 */
package com.zf3.threads;

import android.opengl.GLSurfaceView;

public class ThreadManager {
    private final GLSurfaceView view;

    public ThreadManager(GLSurfaceView view) {
        this.view = view;
    }

    public void runOnGameThread(Runnable task) {
        view.queueEvent(task);
    }
}
