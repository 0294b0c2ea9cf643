/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): the result of a tracked session.
 */
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String message;
}
