/*
 * Posted by the game activity in onResume, after the game view has resumed.
 */
package com.zf3.core.events;

public class GameActivityOnResumeCalled {
}
