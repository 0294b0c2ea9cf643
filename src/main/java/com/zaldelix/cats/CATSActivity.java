/*
 * The game's activity. It builds the root layout with the game view and its renderer, registers
 * the game thread, and hands its lifecycle, input, results and state to the view. Each lifecycle
 * step is also posted on the event bus: creation once the view exists, resume and pause after the
 * view's own, a new intent once it has become the activity's intent, and destruction before the
 * view is destroyed, since that releases the activity-scoped services that subscribers still use.
 */
package com.zaldelix.cats;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import services.GameServices;

import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.threads.ThreadManager;

public class CATSActivity extends FragmentActivity implements SensorEventListener {
    private GameSurfaceView view;
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameServices.getInstance().setContext(this);
        RelativeLayout rootLayout = new RelativeLayout(this);
        // The view registers this activity, itself and the layout with GameServices.
        view = new GameSurfaceView(this, rootLayout);
        rootLayout.addView(view);
        setContentView(rootLayout);
        GameServices.getInstance().put(ThreadManager.class, new ThreadManager(view));
        if (savedInstanceState != null) {
            view.restoreState(savedInstanceState);
        }
        view.onInit();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        GameServices.getInstance().getEventBus().post(new GameActivityOnCreateCalled());
    }

    @Override
    protected void onStart() {
        super.onStart();
        view.startAnalytics();
    }

    @Override
    protected void onStop() {
        view.stopAnalytics();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        GameServices.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        view.onPause();
        view.flushSaves();
        GameServices.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GameServices.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
        view.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        GameServices.getInstance().getEventBus().post(new NewIntentReceived());
        view.handleNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        view.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        view.saveState(outState);
    }

    /**
     * Back goes to the game, which finishes the activity when it does not handle it; menu goes
     * to the game too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            view.handleBackPressed();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            view.handleMenuPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        view.handleSensorEvent(event, getWindowManager().getDefaultDisplay().getRotation());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
