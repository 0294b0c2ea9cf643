/*
 * Gives ad code one shared context, created through initialize and stored in the service registry.
 * It owns the ad event bus, a two-thread scheduled pool for background ad work, and the
 * AdvertisingId, which it builds with itself. Device and app questions are answered from the
 * registry's context or activity: version, cache directory, location, orientation, screen size,
 * tablet and connectivity. Privacy and targeting questions go to AndroidAdSettings native methods,
 * with fixed defaults before that service is registered. Construction also clears the ads_cache
 * directory on the ad thread.
 */
package com.ixvotix.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import services.GameServices;

/**
 * This class provides some common utility methods used by ZAD plugin.
 */
public class ZAdContext {

	private final EventBus m_eventBus;
	/**
	 * Two-thread pool shared by all background ad work, including the AdvertisingId reads and
	 * timers and runOnAdThread tasks.
	 */
	private final ScheduledExecutorService m_adThreadScheduler;
	private final AdvertisingId m_advertisingId;

	/**
	 * Seconds that getTargetParametersOnGlThread waits for the game thread before giving up.
	 */
	private static final int s_maxTargetParametersTimeout = 3;

	public enum Orientation {
		Portrait,
		Landscape,
		Both
	}

	/**
	 * The constructor is private, so instances come only from here; the new one is stored in the
	 * service registry.
	 */
	public static void initialize() {
		GameServices.getInstance().register(new ZAdContext());
	}


	private ZAdContext() {
		m_eventBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
		m_adThreadScheduler = Executors.newScheduledThreadPool(2);
		// Created after the scheduler, because AdvertisingId schedules its work through
		// getAdThreadScheduler.
		m_advertisingId = new AdvertisingId(this);
		// Runs on the ad thread, not the caller's. getCacheFileDir first creates ads_cache if it
		// is missing, then deleteRecursive removes it with everything inside, so the directory
		// stays absent until the next getCacheFileDir call makes it again.
		runOnAdThread(() -> deleteRecursive(getCacheFileDir()));
	}

	public final EventBus getAdEventBus() {
		return m_eventBus;
	}

	public ScheduledExecutorService getAdThreadScheduler() {
		return m_adThreadScheduler;
	}

	public boolean isDebug() {
		return false;
	}

	public String getAdvertisingId() {
		return m_advertisingId.get();
	}

	/**
	 * Returns the versionName of the installed package, or an empty string if the package lookup
	 * fails.
	 */
	public String getAppVersion() {
		Context context = GameServices.getInstance().getContext();
		PackageManager manager = context.getPackageManager();
		String name = context.getPackageName();
		try {
			PackageInfo info = manager.getPackageInfo(name, 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Creates ads_cache under the app's files directory on first use. Returns null if mkdir fails,
	 * and deleteRecursive treats that null as a failed delete.
	 */
	public final File getCacheFileDir() {
		Context context = GameServices.getInstance().getContext();

		File dir = new File(context.getFilesDir() + "/ads_cache");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				ZLog.infoTagged("Ads", "Can't create directory.");
				return null;
			}
		}
		return dir;
	}

	private boolean permissionGranted(String permission) {
		Context context = GameServices.getInstance().getContext();
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Either the coarse or the fine location permission is enough, but the native setting must
	 * also allow location; before AndroidAdSettings is registered the answer is false.
	 */
	public boolean isLocationAllowed() {
		if (!permissionGranted("android.permission.ACCESS_COARSE_LOCATION") &&
				!permissionGranted("android.permission.ACCESS_FINE_LOCATION")) {
			return false;
		}

		AndroidAdSettings adSettings = GameServices.getInstance().get(AndroidAdSettings.class);
		if (adSettings == null) {
			ZLog.warningTagged("Ads", "`isLocationAllowed` was called before C++ plugin initialization.");
			return false;
		}

		return adSettings.nativeIsLocationAllowed();
	}

	/**
	 * Uses only the network provider's last known fix, so the result can be null even when
	 * location is allowed; an exception from the lookup is logged and also gives null.
	 */
	public Location getCurrentGeoLocation() {
		if (!isLocationAllowed()) {
			return null;
		}

		Context context = GameServices.getInstance().getContext();

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}

		try {
			return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			ZLog.errorTagged("Ads", "Geolocation permission is not granted.");
		}

		return null;
	}

	/**
	 * Gets preferred device orientation from the activity's declared screen orientation.
	 *
	 * @return Preferred device orientation: either portrait, landscape or both.
	 */
	@SuppressLint("SwitchIntDef")
	public Orientation getPreferredDeviceOrientation()
	{
		// Used without a null check, so an activity must already be registered.
		Activity activity = GameServices.getInstance().getActivity();

		PackageManager pm = activity.getPackageManager();
		try {
			switch (pm.getActivityInfo(activity.getComponentName(), 0).screenOrientation)
			{
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
					return Orientation.Portrait;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
					return Orientation.Landscape;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
					return Orientation.Landscape;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					return Orientation.Landscape;
				// Any other value, such as unspecified or full sensor, means Both.
				default:
					return Orientation.Both;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

			return Orientation.Both;
		}
	}

	/**
	 * Runs getTargetParameters as a FutureTask on the game thread and blocks the caller for up to
	 * three seconds. Without a registered ThreadManager the task never runs, so get times out
	 * after three seconds and an empty map is returned. A timeout, an interruption or a failure
	 * inside the native call also gives an empty map.
	 */
	public Map<String, String> getTargetParametersOnGlThread() {
		FutureTask<Map<String, String>> getTargetParametersThreadTask = new FutureTask<>(new Callable<Map<String, String>>() {
			@Override
			public Map<String, String> call() {
				return getTargetParameters();
			}
		});

		ThreadManager glThread = GameServices.getInstance().get(ThreadManager.class);
		if (glThread != null) {
			glThread.runOnGameThread(getTargetParametersThreadTask);
		}

		try {
			return getTargetParametersThreadTask.get(s_maxTargetParametersTimeout, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			return new HashMap<>();
		}
	}

	/**
	 * Calls the native method on the current thread; returns an empty map before AndroidAdSettings
	 * is registered.
	 */
	public Map<String, String> getTargetParameters() {
		AndroidAdSettings adSettings = GameServices.getInstance().get(AndroidAdSettings.class);
		if (adSettings == null) {
			ZLog.warningTagged("Ads", "`getTargetParameters` was called before C++ plugin initialization.");
			return new HashMap<>();
		}

		return adSettings.nativeGetTargetParameters();
	}

	public boolean isCoppaRestricted() {
		AndroidAdSettings adSettings = GameServices.getInstance().get(AndroidAdSettings.class);
		if (adSettings == null) {
			ZLog.warningTagged("Ads", "`isCoppaRestricted` was called before C++ plugin initialization.");
			// Defaults to restricted when the settings are not yet available.
			return true;
		}

		return adSettings.nativeIsCoppaRestricted();
	}

	public int getScreenWidthInDip() {
		Activity context = GameServices.getInstance().getActivity();
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Pixels divided by density, truncated: 1080 pixels at density 2.75 gives 392.7,
			// returned as 392.
			return (int) (metrics.widthPixels / metrics.density);
		}

		return 0;
	}

	public boolean isTablet() {
		Activity context = GameServices.getInstance().getActivity();
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			// A width below 600 pixels is never treated as a tablet, whatever the physical size.
			if (metrics.widthPixels < 600) {
				return false;
			}

			// Gives the physical inches per side from the real dpi: a 1200 by 1920 screen at 224
			// dpi gives 5.36 and 8.57, a diagonal of about 10.1, which is above the 6.5 threshold.
			float x = metrics.widthPixels / metrics.xdpi;
			float y = metrics.heightPixels / metrics.ydpi;
			double screenSize = Math.sqrt(x * x + y * y);

			return screenSize > 6.5;
		}
		return false;
	}

	public boolean hasInternetConnection() {
		Activity context = GameServices.getInstance().getActivity();
		// The activity is used without a null check. The active network counts only while it is
		// connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Deletes depth first and returns false for null or missing files. After the first failed
	 * child, && skips deleting the remaining children, and a directory is deleted only when all
	 * its children were.
	 */
	private static boolean deleteRecursive(final File fileOrDirectory) {
		boolean success = true;
		if (fileOrDirectory != null && fileOrDirectory.exists())
		{
			if (fileOrDirectory.isDirectory())
				for (final File child : fileOrDirectory.listFiles())
					success = success && deleteRecursive(child);

			if (success)
				success = success && fileOrDirectory.delete();
		}
		else
		{
			success = false;
		}
		return success;
	}

	public void runOnAdThread(Runnable runnable) {
		// Zero delay, so the runnable runs asynchronously as soon as one of the two pool threads
		// is free.
		m_adThreadScheduler.schedule(runnable, 0, TimeUnit.SECONDS);
	}
}
