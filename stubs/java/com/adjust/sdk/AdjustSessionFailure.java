/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): the result of a session that could not be tracked.
 */
package com.adjust.sdk;

public class AdjustSessionFailure {
    public String message;
}
