/*
 * Answers device and app queries with static lookups against Android system services, build
 * constants, the default locale and the file system, using the activity or application context
 * held by GameServices. Each method stands alone and keeps no state. Where a needed context is
 * missing, most methods log an error and return a fixed value ("Unknown", 0, -1 or false).
 * androidId and appVersion require the activity to be set. Tablet detection derives the screen's
 * physical diagonal from its pixel size and density.
 */
package com.zf3.deviceinfo;

import services.GameServices;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.zf3.core.ZLog;

import java.io.File;
import java.util.Locale;

public class AndroidDeviceInfo {
    private static final double TABLET_DIAGONAL_INCHES = 6.5;

    public static String androidId() {
        Activity activity = GameServices.getInstance().getActivity();

        String result = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "UNDEFINED", so callers never receive null.
        if (result == null) {
            result = "UNDEFINED";
        }
        return result;
    }

    public static String appVersion() {
        try {
            Context context = GameServices.getInstance().getActivity();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is reported as "UNDEFINED", the same fallback as a
            // missing android ID.
            return "UNDEFINED";
        }
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String countryCode() {
        // Both locale codes are read from the default locale at each call, so a locale change
        // shows up on the next call.
        return Locale.getDefault().getCountry();
    }

    public static String languageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean areNotificationsEnabled() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(GameServices.getInstance().getApplication());
        // Returns false when notifications are disabled; otherwise the result is true unless the
        // importance equals IMPORTANCE_NONE.
        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        int importance = manager.getImportance();
        return importance != NotificationManagerCompat.IMPORTANCE_NONE;
    }

    public static boolean areNotificationsWithEmojiSupported() {
        return true;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    public static String model() {
        return Build.MODEL;
    }

    public static boolean isRooted() {
        // Returns true as soon as a file named su exists in any of these directories, for example
        // /system/xbin/su. The first match ends the search.
        String[] paths = {
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/"
        };
        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static String type() {
        // Derived from isTablet, so a missing activity yields "phone".
        return isTablet() ? "tablet" : "phone";
    }

    public static float batteryLevel() {
        Context context = GameServices.getInstance().getApplication();

        if (context == null) {
            ZLog.errorTaggedAlt(
                "AndroidDeviceInfo", "Valid application context is required for the \"batteryLevel\" method to work.");
            return 0.0f;
        }

        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing to further updates.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            ZLog.errorTaggedAlt("AndroidDeviceInfo", "Can't register receiver for battery status");
            return 0.0f;
        }

        // The defaults of 0 and 1 make a missing level read as 0.0. For example, level 45 with
        // scale 100 gives 0.45, a fraction rather than a percentage.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        return level / (float) scale;
    }

    public static String carrier() {
        Context context = GameServices.getInstance().getApplication();

        if (context == null) {
            ZLog.errorTaggedAlt(
                "AndroidDeviceInfo", "Valid application context is required for the \"carrier\" method to work.");
            return "Unknown";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return "Unknown";
        }

        // A null operator name maps to "Unknown", as do a missing context and a missing telephony
        // service.
        String result = telephonyManager.getSimOperatorName();
        if (result == null) {
            return "Unknown";
        }

        return result;
    }

    public static long totalMemory() {
        Context context = GameServices.getInstance().getApplication();

        if (context == null) {
            ZLog.errorTaggedAlt(
                "AndroidDeviceInfo", "Valid application context is required for the \"totalMemory\" method to work.");
            return -1;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        // Total device memory in bytes as reported by MemoryInfo; -1 means no context was
        // available.
        return mi.totalMem;
    }

    public static boolean isTablet() {
        Activity activity = GameServices.getInstance().getActivity();

        if (activity == null) {
            ZLog.errorTaggedAlt(
                "AndroidDeviceInfo", "Valid Activity instance is required for the \"isTablet\" method to work.");
            return false;
        }

        // For example, 1080 x 1920 px at 420 dpi gives about 2.57 x 4.57 in and a diagonal near
        // 5.24 in, so phone. 1600 x 2560 px at 320 dpi gives 5 x 8 in and about 9.43 in, so
        // tablet.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // find the physical size of the screen in inches
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;

        // measure the diagonal length of the screen
        double diagonalLength = Math.sqrt(x * x + y * y);

        // if the diagonal is at least 6.5", that is a tablet
        return (diagonalLength >= TABLET_DIAGONAL_INCHES);
    }
}
