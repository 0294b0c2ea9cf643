/*
 * Gives each thread its own empty stack of open DebugLog actions.
 */
package co.garlador.garlador;

import java.util.Stack;

class ActionStackFactory extends ThreadLocal<Stack<TimedAction>> {
    final DebugLog owner;

    ActionStackFactory(DebugLog owner) {
        this.owner = owner;
    }

    @Override
    protected Stack<TimedAction> initialValue() {
        return new Stack<>();
    }
}
