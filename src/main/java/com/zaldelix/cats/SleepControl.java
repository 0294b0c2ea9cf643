/*
 * Toggles the keep-screen-on flag of the game's GL surface view, posting the change to the UI
 * thread.
 */
package com.zaldelix.cats;

import android.opengl.GLSurfaceView;

import androidx.fragment.app.FragmentActivity;

import services.GameServices;

public class SleepControl
{
    /**
     * Both fields are resolved once at construction; the casts throw ClassCastException if the
     * registered activity or GL view has another type.
     */
    private FragmentActivity m_fragmentActivity = (FragmentActivity)GameServices.getInstance().getActivity();
    private GameSurfaceView m_catsView = (GameSurfaceView)GameServices.getInstance().get(GLSurfaceView.class);

    public void keepScreenOn(final boolean keepOn) {
        m_fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_catsView.setKeepScreenOn(keepOn);
            }
        });
    }
}
