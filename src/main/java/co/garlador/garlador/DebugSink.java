/*
 * Destination of debug reports.
 */
package co.garlador.garlador;

import java.util.Map;

interface DebugSink {
    void submitDebugData(Map<String, Object> data);
}
