/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): the listener the config calls.
 */
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
