/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): the result of an event that could not be tracked.
 */
package com.adjust.sdk;

public class AdjustEventFailure {
    public String eventToken;
}
