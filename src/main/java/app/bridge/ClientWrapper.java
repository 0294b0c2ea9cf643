/*
 * Wraps the current ActivityClient for native code, which receives it from getWrapperInstance.
 */
package app.bridge;

import com.zf.ActivityClient;

public class ClientWrapper {
    private final ActivityClient client;

    public ClientWrapper(ActivityClient client) {
        this.client = client;
    }
}
