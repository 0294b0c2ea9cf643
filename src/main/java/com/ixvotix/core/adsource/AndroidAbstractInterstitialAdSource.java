/*
 * Base for interstitial ad sources: subclasses implement caching, readiness, showing and release,
 * and report ad events through the protected on* methods. Each event is wrapped in a Runnable and
 * posted to the game thread through the ThreadManager service. There it calls the matching native
 * method with the stored delegate handle. The handle is read when the Runnable executes, not when
 * it is posted, so setDelegate must run before events fire.
 */
package com.ixvotix.core.adsource;

import services.GameServices;

import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

public abstract class AndroidAbstractInterstitialAdSource {
    private static final String TAG = "AndroidAdSource";
    /**
     * Opaque native handle passed back unchanged to every native callback; it stays 0 until
     * setDelegate is called.
     */
    private long m_delegate = 0;
    public abstract void cache();
    public abstract boolean isReady();
    public abstract void show();
    public abstract void dealloc();
    private native void    onErrorNative(long delegate);
    private native void    onWasClosedNative(long delegate, boolean rewarded);
    private native void    onWasPressedNative(long delegate);
    private native void    onWillBeShownNative(long delegate);


    public void setDelegate(long delegate) {m_delegate = delegate;}

    // Native callbacks are delivered on the game thread.
    private void sendCallback(Runnable callback) {
        ThreadManager threadManager = GameServices.getInstance().get(ThreadManager.class);
        // Without the service the event is only logged and dropped, so the native side never hears
        // of it.
        if (threadManager == null) {
            ZLog.errorTagged(TAG, "Thread manager is absent! Can't send callbacks.");
            return;
        }
        threadManager.runOnGameThread(callback);
    }

    protected void onError() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onErrorNative(m_delegate);
            }
        });
    }

    protected void onWasClosed(final boolean rewarded) {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onWasClosedNative(m_delegate, rewarded);
            }
        });
    }

    protected void onWasPressed() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onWasPressedNative(m_delegate);
            }
        });
    }

    protected void onWillBeShown() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onWillBeShownNative(m_delegate);
            }
        });
    }
}
