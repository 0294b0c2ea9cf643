/*
 * Hosts the game's OpenGL ES 2 surface and connects Android lifecycle, input and platform services
 * to the native code loaded from the CATS library. The constructor builds platform helpers and
 * registers them by string key in a ZJNIManager, and registers lifecycle listeners that receive
 * pause, resume and destroy callbacks in the order they were added. Calls into the renderer's
 * native side are posted with queueEvent so they run on the GL thread. The active flag, window
 * focus and phone-call state together decide when native pause and resume are sent. The
 * constructor installs the ZRenderer that the other methods reach native code through.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import services.GameServices;

import billing.bridge.BillingAdapter;

import com.zf.billing.BillingService;
import com.zf.cloudstorage.CloudSaveManager;
import com.zf.cloudstorage.SaveManager;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.socialgamingnetwork.SocialGamingNetwork;

import java.util.ArrayList;

import startup.LibraryInitializer;

abstract public class GameSurfaceView extends GLSurfaceView {
	static {
		// Runs once when the class loads, so the native methods are bound before any instance is
		// built.
		System.loadLibrary("CATS");
	}
	private boolean hasWindowFocus = false;
	/**
	 * Tracks whether the host lifecycle is resumed; onPause clears it and onResume sets it. The
	 * IfActive helpers and focus changes use it so native pause and resume follow the activity.
	 */
	private boolean active = true;

	/**
	 * Notified in insertion order, which is ZPushes and then analytics as registered by the
	 * constructor.
	 */
	protected ArrayList<GameLifecycleListener> lifecycleListeners = new ArrayList<>();

	protected FragmentActivity activity;
	protected RelativeLayout rootLayout;
	protected ZJNIManager jniManager;
	protected ZRenderer renderer;
	protected SocialGamingNetwork socialGamingNetwork;
	protected BillingService billing;
	private final Preferences preferences;
	private PhoneCallListener phoneStateListener;
	protected ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<>();
	protected ZAnalytics analytics;
	protected ZFontGeneratorFactory fontGeneratorFactory;

	public static final String REVIEW_REQUEST = "reviewRequest";
	public static final String YOUTUBE_SERVICE = "youtubeService";
	public static final String REWARDS = "rewards";
	public static final String FACEBOOK = "facebook";
	public static final String PUSHES_GCM = "pushesGCM";
	public static final String WIDGET_ACCESSOR = "widgetAccessor";
	public static final String EVENT_DISPATCHER = "eventDispatcher";
	public static final String KEYBOARD_MANAGER = "keyboardManager";
	public static final String MYGAMEZ = "mygamez";
	public static final String SOUND_PLAYER = "soundPlayer";
	public static final String VIDEO_PLAYER = "videoPlayer";
	public static final String WEB_PLAYER = "webPlayer";
	public static final String ACTIVITIES = "activities";
	public static final String SAVE_MANAGER = "saveManager";
	public static final String ANALYTICS = "analytics";
	public static final String FONT_GENERATOR_FACTORY = "fontGeneratorFactory";
	public static final String GAME_NETWORK = "gameNetwork";
	public static final String BILLING = "billing";
	public static final String PUSH_MANAGER = "pushManager";
	public static final String PUSH_LOCAL_SCHEDULER = "pushLocalScheduler";

	public void dispatchEvent(int type) {
		// The constructor registers a ZEventDispatcher under EVENT_DISPATCHER.
		ZEventDispatcher dispatcher = (ZEventDispatcher) jniManager.get(EVENT_DISPATCHER);
		dispatcher.addEvent(type);
	}

	public void resumeIfActive() {
		// Checks only the active flag, unlike onResume, which also checks phone-call state and
		// window focus.
		if (active)
			resumeNative();
	}

	public void pauseIfActive() {
		if (active)
			pauseNative();
	}

	public void flushSaves() {
		SaveManager saveManager = (SaveManager) jniManager.get(SAVE_MANAGER);
		// No flush happens when nothing is registered under SAVE_MANAGER.
		if (saveManager != null) {
			saveManager.flush();
		}
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		// The first listener that returns true consumes the result, and later listeners are not
		// called.
		for (ActivityResultListener listener : activityResultListeners) {
			if (listener.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
	}

	public void handleBackPressed() {
		queueEvent(new Runnable() {
			private void finishActivity() {
				activity.finish();
			}

			@Override
			public void run() {
				// The native side runs on the GL thread and returns whether it handled back. If it
				// did not, the activity is finished, which must happen on the UI thread.
				if (!renderer.nativeBackPressed()) {
					GameServices.getInstance().getActivity().runOnUiThread(() -> finishActivity());
				}
			}
		});
	}

	public void destroy() {
		// A one-element array serves as both the completion flag and the monitor shared with the
		// GL-thread task.
		final boolean[] done = new boolean[1];
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (done) {
					renderer.nativeOnDestroy();
					done[0] = true;
					done.notify();
				}
			}

		});

		// Meanwhile the call-state listener is unregistered and the lifecycle listeners are told
		// to destroy, while native teardown runs in parallel on the GL thread.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		for (GameLifecycleListener zLifecycleListener : lifecycleListeners) {
			zLifecycleListener.zOnDestroy();
		}

		synchronized (done) {
			// The loop guards against spurious wakeups. An interrupt is swallowed and the wait
			// resumes, so this returns only after nativeOnDestroy has finished.
			while (!done[0])
				try {
					done.wait();
				} catch (InterruptedException e) {
				}
		}

		// Services are released only after native teardown has completed.
		GameServices.getInstance().reset();
	}

	public void handleMenuPressed() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeMenuPressed();
			}
		});
	}

	public void handleNewIntent(Intent intent) {
		/* by default do nothing */
	}

	public void onInit() {
		/* by default do nothing */
	}

	public void handleSensorEvent(SensorEvent event, int rotation) {
		renderer.onSensorChanged(event, rotation);
	}

	public void startAnalytics() {
		analytics.onStart();
	}

	public void stopAnalytics() {
		analytics.onStop();
	}

	public void pauseNative() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnPause();
				// Touch events still queued when pausing are dropped so they are not replayed
				// after resume.
				renderer.clearTouchQueue();
			}
		});
	}

	public void restoreState(Bundle savedInstanceState) {
		renderer.nativeRestoreState(savedInstanceState);
	}

	public void resumeNative() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}

	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public GameSurfaceView(FragmentActivity activity, RelativeLayout rootLayout) {
		super(activity);
		this.activity = activity;
		this.rootLayout = rootLayout;
		// setFormat(OPAQUE) and the config below (RGBA 8-8-8-8, 16-bit depth, 8-bit stencil) must
		// be set before a renderer is installed.
		getHolder().setFormat(PixelFormat.OPAQUE);


		try {
			// setPreserveEGLContextOnPause keeps the EGL context across pauses. Any exception it
			// throws is only printed, so construction continues.
			setPreserveEGLContextOnPause(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		renderer = new ZRenderer();
		setRenderer(renderer);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		// The activity, this view and the root layout are registered before
		// LibraryInitializer.init and the helpers below, so those can look them up.
		GameServices.getInstance().setActivity(activity);
		GameServices.getInstance().put(GLSurfaceView.class, this);
		GameServices.getInstance().put(RelativeLayout.class, rootLayout);

		LibraryInitializer.init();
		jniManager = new ZJNIManager();

		ZEventDispatcher events = new ZEventDispatcher(activity);
		jniManager.put(EVENT_DISPATCHER, events);

		ZSoundPlayer soundPlayer = new ZSoundPlayer(activity.getAssets());
		// The phone listener takes the sound player, so the player is created first. The player is
		// registered with jniManager separately further down.
		phoneStateListener = new PhoneCallListener(this, soundPlayer);

		// The call-state listener is registered only when this call with READ_PHONE_STATE returns
		// PERMISSION_GRANTED. Otherwise isInCall is still queried by onPause and onResume.
		if (androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE")
				== android.content.pm.PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		jniManager.put(SOUND_PLAYER, soundPlayer);

		ZVideoPlayer videoPlayer = new ZVideoPlayer(activity);
		jniManager.put(VIDEO_PLAYER, videoPlayer);

		ZActivities zactivities = new ZActivities(activity);
		jniManager.put(ACTIVITIES, zactivities);

		ZSystemInfo systemInfo = GameServices.getInstance().get(ZSystemInfo.class);
		// Stored in a final field, which getPreferences returns. It is also passed to ZAnalytics
		// below.
		preferences = GameServices.getInstance().get(Preferences.class);

		lifecycleListeners.add(new ZPushes());

		CloudSaveManager saveManager = new CloudSaveManager(this, new ZNativeCloudStorageDelegate());
		jniManager.put(SAVE_MANAGER, saveManager);

		analytics = new ZAnalytics(activity, systemInfo, preferences);
		jniManager.put(ANALYTICS, analytics);
		// Analytics is both exposed to native code and notified of lifecycle changes.
		lifecycleListeners.add(analytics);

		fontGeneratorFactory = new ZFontGeneratorFactory();
		jniManager.put(FONT_GENERATOR_FACTORY, fontGeneratorFactory);

		if (socialGamingNetwork != null) {
			jniManager.put(GAME_NETWORK, socialGamingNetwork);
		}
		if (billing != null) {
			jniManager.put(BILLING, new BillingAdapter(billing));
		}
		jniManager.put(REVIEW_REQUEST, new ZReviewRequest(activity, this));
		jniManager.put(PUSH_LOCAL_SCHEDULER, new ZPushesLocalScheduler(activity));

		ZKeyboardManager keyboardManager = new ZKeyboardManager(activity, this, rootLayout);
		jniManager.put(KEYBOARD_MANAGER, keyboardManager);
	}

	public ZJNIManager getJNIManager() {
		return jniManager;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	@TargetApi(Build.VERSION_CODES.P)
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// Cutouts are reported only on API 28 and newer, and only when the insets have one. The
		// safe insets go to native in the order top, bottom, left, right, and the insets are
		// returned unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			final DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null) {
				int top = displayCutout.getSafeInsetTop();
				int bottom = displayCutout.getSafeInsetBottom();
				int left = displayCutout.getSafeInsetLeft();
				int right = displayCutout.getSafeInsetRight();
				renderer.nativeSurfaceViewDisplayCutoutApplied(top, bottom, left, right);
			}
		}
		return insets;
	}

	@Override
	public void onPause() {
		// Native pause is sent only if native could currently be running. If a call is in progress
		// or the window has no focus, native was expected to be paused already.
		if (active && !phoneStateListener.isInCall() && hasWindowFocus) {
			pauseNative();
		}
		active = false;

		for (GameLifecycleListener zLifecycleListener : lifecycleListeners) {
			zLifecycleListener.zOnPause();
		}

		// Posts an empty task and waits for it, so everything queued before it, including the
		// pause above, runs on the GL thread before super.onPause pauses that thread. The wait
		// wakes every second to recheck the flag.
		final boolean[] done = new boolean[1];
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		// Listeners are resumed before the GL thread so they are ready when native resumes.
		for (GameLifecycleListener zLifecycleListener : lifecycleListeners) {
			zLifecycleListener.zOnResume();
		}
		super.onResume();
		// Native is resumed only when coming back from a pause, with no call active and with
		// window focus. A later focus gain also sends resume.
		if (!active && !phoneStateListener.isInCall() && hasWindowFocus) {
			resumeNative();
		}
		active = true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		hasWindowFocus = focus;
		// While active, focus gain resumes native and focus loss pauses it. Both can repeat resume
		// or pause calls already sent by onResume or onPause.
		if (active && hasWindowFocus) {
			resumeNative();
		}
		if (active && !hasWindowFocus) {
			pauseNative();
		}

	}

	public void setDebugMenuEnabled(boolean enabled) {
		/* by default do nothing */
	}

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		// Does nothing unless something has registered a ZWidgetAccessor under WIDGET_ACCESSOR.
		ZWidgetAccessor widgetAccessor = (ZWidgetAccessor) jniManager.get(WIDGET_ACCESSOR);
		if (widgetAccessor != null) {
			widgetAccessor.setIntentInterpreter(intentInterpreter);
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		((ZRenderer) renderer).assetManager = activity.getResources().getAssets();
		super.setRenderer(renderer);
	}
}
