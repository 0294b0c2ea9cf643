/*
 * Process-wide singleton holding services keyed by class in an app-scoped map and an
 * activity-scoped map, plus the current Activity, Application and Context. get, put and register
 * share one routing rule, so a key first stored while no activity is set stays app-scoped from
 * then on. The event bus is always the library's default instance.
 */
package services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GameServices {
    private final Map<Class, Object> activityServices;
    private final Map<Class, Object> appServices;
    private Activity activity;
    private Application application;
    private Context context;
    private static final GameServices INSTANCE = new GameServices();

    private GameServices() {
        this.activityServices = new HashMap();
        this.appServices = new HashMap();
        this.activity = null;
        this.application = null;
        this.context = null;
    }

    /**
     * Keeps appServices and application, so only activity-scoped entries are dropped between
     * activities.
     */
    public void reset() {
        this.activityServices.clear();
        this.activity = null;
        this.context = null;
    }

    public static GameServices getInstance() {
        return INSTANCE;
    }

    // While an activity is set, keys not already app-scoped go to the activity-scoped map.
    public <T> T get(Class<T> key) {
        // An absent key yields null, which cast passes through. Once activity is null again,
        // lookups go only to appServices, so activity-scoped entries stay stored but unreachable
        // until an activity is set again or reset clears them.
        return key.cast((this.activity != null && !this.appServices.containsKey(key) ? this.activityServices : this.appServices).get(key));
    }

    public Activity getActivity() {
        return this.activity;
    }

    public Application getApplication() {
        return this.application;
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * A null key is ignored, but a null value is stored.
     */
    public <T> void put(Class<T> key, T value) {
        if (key != null) {
            (this.activity != null && !this.appServices.containsKey(key) ? this.activityServices : this.appServices).put(key, value);
        }
    }

    /**
     * Keyed by the runtime class, so a subclass instance is found only under its own class; a null
     * service throws NullPointerException.
     */
    public <T> void register(T service) {
        (this.activity != null && !this.appServices.containsKey(service.getClass()) ? this.activityServices : this.appServices).put(service.getClass(), service);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
