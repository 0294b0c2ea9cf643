/*
 * Follows the app's activities and tells a LifecycleListener when the app comes to the foreground
 * (its first activity started) and leaves it (its last started activity stopped), and when an
 * activity resumes or pauses. An activity counts once however often it is reported started, so a
 * start replayed for an activity and its own onStart agree.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final LifecycleListener listener;
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    ActivityLifecycleTracker(@NonNull LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (startedActivities.add(activity) && startedActivities.size() == 1) {
            listener.onStart();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        listener.onResume();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        listener.onPause();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
            listener.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
