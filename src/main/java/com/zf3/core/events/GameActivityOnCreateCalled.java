/*
 * Posted by the game activity once its onCreate has built the game view.
 */
package com.zf3.core.events;

public class GameActivityOnCreateCalled {
}
