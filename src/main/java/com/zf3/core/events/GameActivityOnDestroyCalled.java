/*
 * Posted by the game activity in onDestroy, before the game view is destroyed and the
 * registry's activity-scoped services are released.
 */
package com.zf3.core.events;

public class GameActivityOnDestroyCalled {
}
