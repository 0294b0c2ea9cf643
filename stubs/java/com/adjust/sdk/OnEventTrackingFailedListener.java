/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): the listener the config calls.
 */
package com.adjust.sdk;

public interface OnEventTrackingFailedListener {
    void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData);
}
