/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): the result of a tracked event.
 */
package com.adjust.sdk;

public class AdjustEventSuccess {
    public String eventToken;
}
