/*
 * Posted on the default event bus when the ads module starts the delayed reading of the Google
 * advertising id.
 */
package com.ixvotix.core;

public class DelayedGAIDUpdateStarted {
}
