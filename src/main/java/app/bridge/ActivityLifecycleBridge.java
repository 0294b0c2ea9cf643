/*
 * Keeps one ActivityClient for the current activity. init creates and registers it once, together
 * with a bridge instance that listens on the registry's event bus and a ClientWrapper around the
 * client. When the main activity is destroyed, the bridge unregisters itself, releases the current
 * client, and clears the registry entry and both static fields, so a later init builds everything
 * anew.
 */
package app.bridge;


import com.zf.ActivityClient;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.greenrobot.eventbus.Subscribe;

import services.GameServices;

/**
 * Creates the shared client once and releases it when the main activity is destroyed.
 */
public class ActivityLifecycleBridge {

    private static ActivityLifecycleBridge m_lifecycleInstance = null;
    private static ClientWrapper m_wrapperInstance = null;

    /**
     * Registering in the constructor is what lets onMainActivityDestroyed receive the destroy
     * event.
     */
    private ActivityLifecycleBridge() {
        GameServices.getInstance().getEventBus().register(this);
    }

    public static Object getWrapperInstance() {
        return m_wrapperInstance;
    }

    public static void init() {
        GameServices container = GameServices.getInstance();

        // init does work only when no client is registered, so repeated calls do nothing until the
        // destroy handler clears the entry.
        if (null == container.get(ActivityClient.class)) {
            ActivityClient client = new ActivityClient(container.getActivity(), "CATS");

            container.put(ActivityClient.class, client);

            m_lifecycleInstance = new ActivityLifecycleBridge();
            m_wrapperInstance = new ClientWrapper(client);
        }
    }

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        // Unregistering first means this instance handles at most one destroy event.
        GameServices.getInstance().getEventBus().unregister(this);
        if (null != ActivityClient.current) {
            ActivityClient.current.release();
        }
        ActivityClient.current = null;
        // Registering null lets the next init pass its null check and create a fresh client.
        GameServices.getInstance().put(ActivityClient.class, null);
        m_lifecycleInstance = null;
        m_wrapperInstance = null;
    }
}
