/*
 * The game's surface view; the game library's view does all the work.
 */
package com.zaldelix.cats;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

public class GameSurfaceView extends com.zf.GameSurfaceView {
    public GameSurfaceView(FragmentActivity activity, RelativeLayout rootLayout) {
        super(activity, rootLayout);
    }
}
