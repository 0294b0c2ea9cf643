/*
 * Gives the game's widgets access to the game; holds the IntentInterpreter that reads their
 * intents.
 */
package com.zf;

public class ZWidgetAccessor {
	private IntentInterpreter intentInterpreter;

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		this.intentInterpreter = intentInterpreter;
	}
}
