/*
 * Common type of every callback the SDK gives to the app. The SDK posts callbacks to the handler
 * held here, which is set on the app's thread when the app hands over a callback; with no handler,
 * a callback runs on the SDK thread that produced it.
 */
package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

public interface AppCallback {
    AtomicReference<Handler> callbackHandler = new AtomicReference<>();
}
