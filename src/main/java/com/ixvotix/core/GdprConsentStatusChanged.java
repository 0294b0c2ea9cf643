/*
 * Posted on the event bus when the player's GDPR consent status has changed.
 */
package com.ixvotix.core;

public class GdprConsentStatusChanged {
}
