/*
 * A device codec could not be set up. It carries a category and attributes such as the codec's
 * error code; report records them in a debug action and reports the error.
 */
package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

class EncoderError extends Exception {
    final String category;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    EncoderError(String category, String message) {
        super(message);
        this.category = category;
    }

    EncoderError(String category, String message, Throwable cause) {
        super(message, cause);
        this.category = category;
    }

    void addAttribute(String key, int value) {
        attributes.put(key, value);
    }

    void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    void report() {
        DebugLog.startActionWithRate(category, 1);
        try {
            for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                DebugLog.addAttributeStatic(attribute.getKey(), attribute.getValue());
            }
            DebugLog.reportThrowable(this);
        } finally {
            DebugLog.finishAction();
        }
    }
}
