/*
 * Application subclass that, after base setup, starts the ANR supervisor and runs GarladorSdk's
 * startup hook.
 */
package com.zaldelix.cats;

import com.zf.ZApplication;

public class CATSApplication extends ZApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        com.zaldelix.cats.anrsupervisor.AnrSupervisor.getInstance().start();
        GarladorSdk.onApplicationCreate(this);
    }
}
