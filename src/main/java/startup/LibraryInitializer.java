/*
 * Starts the game library's side of a new game activity once the activity, its game view and its
 * layout are registered: the library's client for the activity, which is released when the
 * activity is destroyed.
 */
package startup;

import app.bridge.ActivityLifecycleBridge;

public class LibraryInitializer {
    public static void init() {
        ActivityLifecycleBridge.init();
    }
}
