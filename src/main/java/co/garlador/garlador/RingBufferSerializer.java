/*
 * Writes a RingBuffer to JSON as an array of its elements, each serialized through the Gson
 * context in the order the buffer iterates them. Only serialization is provided; nothing here
 * reads the array back.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {
    public JsonElement writeRingBuffer(RingBuffer buffer,
                                       Type type,
                                       JsonSerializationContext ctx) {
        JsonArray array = new JsonArray();
        for (Object o : buffer) {
            array.add(ctx.serialize(o));
        }
        return array;
    }

    @Override
    public JsonElement serialize(RingBuffer ringBuffer, Type type, JsonSerializationContext ctx) {
        return writeRingBuffer(ringBuffer, type, ctx);
    }
}
