/*
 * Turns a TimedAction into one flat Gson object: four fixed keys first, then one property for each
 * entry of its values map, typed by the runtime class of the value.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

class InstrumentedActionSerializer implements JsonSerializer<TimedAction> {
    @Override
    public JsonElement serialize(TimedAction value, Type typeDescription, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("action", value.action);
        json.addProperty("timeTakenMs", value.durationMs);
        json.addProperty("thread", value.threadName);
        json.addProperty("frequencyClass", value.tag);

        // Null values are skipped. A ReportWriter writes its own keys under the entry's key, so an
        // ImmutableShareConfig stored under "share" yields "share.message" and similar keys. Any
        // value that is not a Boolean or Number is written as its toString text, and a later key
        // replaces an earlier one with the same name.
        for (Map.Entry<String, Object> entry : value.values.entrySet()) {
            Object obj = entry.getValue();
            if (obj == null) {
                continue;
            } else if (obj instanceof ReportWriter) {
                ((ReportWriter) obj).addToJson(json, entry.getKey());
            } else if (obj instanceof Boolean) {
                json.addProperty(entry.getKey(), (Boolean)obj);
            } else if (obj instanceof Number) {
                json.addProperty(entry.getKey(), (Number) obj);
            } else {
                json.addProperty(entry.getKey(), obj.toString());
            }
        }
        return json;
    }
}
