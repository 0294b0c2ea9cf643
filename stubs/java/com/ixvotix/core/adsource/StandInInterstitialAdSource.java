/*
 * Stand-in for an ad network's interstitial ad source (an ad network is not rebuilt). Native ad
 * code creates a source and gives it its delegate; caching makes an ad ready at once, showing a
 * ready ad reports it shown and then closed without a reward, and showing with no ad ready
 * reports an error. Each report reaches native code on the game thread through the base class.
 */
package com.ixvotix.core.adsource;

public class StandInInterstitialAdSource extends AndroidAbstractInterstitialAdSource {
    private boolean ready = false;

    @Override
    public void cache() {
        ready = true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void show() {
        if (!ready) {
            onError();
            return;
        }
        ready = false;
        onWillBeShown();
        onWasClosed(false);
    }

    @Override
    public void dealloc() {
        ready = false;
    }
}
