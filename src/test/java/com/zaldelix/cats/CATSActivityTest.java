package com.zaldelix.cats;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import services.GameServices;

@RunWith(RobolectricTestRunner.class)
public class CATSActivityTest {
    @Rule
    public EngineTrace trace = new EngineTrace();

    @Test
    public void startsWithGameViewAndRenderer() throws Exception {
        ActivityController<CATSActivity> controller = Robolectric.buildActivity(CATSActivity.class).setup();
        GameServices services = GameServices.getInstance();
        GLSurfaceView view = services.getService(GLSurfaceView.class);
        assertTrue(view instanceof GameSurfaceView);
        assertSame(controller.get(), services.getActivity());
        assertSame(view.getParent(), services.getService(RelativeLayout.class));
        controller.windowFocusChanged(true);
        trace.settle();
        assertTrue(trace.calls().toString(), trace.has("ZRenderer.nativeOnResume()"));
        controller.pause().stop().destroy();
        assertEquals(trace.calls().toString(), "ZRenderer.nativeOnDestroy()", trace.calls().get(trace.calls().size() - 1));
    }
}
