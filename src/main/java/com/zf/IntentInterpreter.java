/*
 * Interprets the intents that reach the game through its widgets; handed to the registered
 * ZWidgetAccessor.
 */
package com.zf;

public interface IntentInterpreter {
}
