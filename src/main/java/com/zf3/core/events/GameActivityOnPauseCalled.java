/*
 * Posted by the game activity in onPause, after the game view has paused.
 */
package com.zf3.core.events;

public class GameActivityOnPauseCalled {
}
