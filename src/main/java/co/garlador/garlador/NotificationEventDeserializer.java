/*
 * Reads a server notification into its event: type "sent-share-opened" (another user opened a
 * share this device sent) or "received-share-opened" (this device was opened from another user's
 * share), with firstSession, the other user's id under userId, the share and createdAt. An
 * unknown type reads as null.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Date;

class NotificationEventDeserializer implements JsonDeserializer<NotificationEvent> {
    @Override
    public NotificationEvent deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject event = json.getAsJsonObject();
        String kind = event.get("type").getAsString();
        boolean firstSession = event.has("firstSession") && event.get("firstSession").getAsBoolean();
        String userId = event.get("userId").getAsString();
        Share share = context.deserialize(event.get("share"), Share.class);
        Date createdAt = context.deserialize(event.get("createdAt"), Date.class);
        if ("sent-share-opened".equals(kind)) {
            return new SentShareOpenedEvent(firstSession, userId, share, createdAt);
        } else if ("received-share-opened".equals(kind)) {
            return new ReceivedShareOpenedEvent(firstSession, userId, share, createdAt);
        }
        return null;
    }
}
