/*
 * Posted by the game activity when it receives a new intent, after the activity's intent
 * has been replaced by it, so subscribers read the new one from getIntent.
 */
package com.zf3.core.events;

public class NewIntentReceived {
}
