/*
 * Converts a Share to and from a JSON object, and is plugged into Gson as a raw JsonSerializer and
 * JsonDeserializer. readShare rebuilds a Share from a url, a data map and a referral code taken
 * from either "id" or "shareId", then applies any optional state, timestamp, submission, fallback,
 * media and base-URL fields that are present. writeShare emits the same keys, choosing "id" or
 * "shareId" according to whether the referral code is valid. Timestamps use the Iso8601DateFormat
 * instance on both sides.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer, JsonSerializer {

    /**
     * The Map<String, Object> type that Gson targets when turning a JSON object into a data map;
     * ShareConfig.dataAsJson also uses it.
     */
    static final Type mapType = new MapTypeToken().getType();

    private final ReferralCodeStore referralCodes;

    /**
     * The referral code store is fetched from the DependencyManager singleton only once, here, and
     * readShare reuses it for every "id" it parses.
     */
    ShareSerializer() {
        referralCodes = DependencyManager.getInstance().getReferralCodeStore();
    }

    /**
     * A missing "url" becomes "/", and missing "data" becomes an empty map, so the Share always
     * has both. When both "id" and "shareId" are absent, a JsonParseException is thrown before any
     * Share is built.
     */
    public Share readShare(
            final JsonElement je,
            final Type type,
            final JsonDeserializationContext jdc
    ) {
        final DateFormat dateFormat = Iso8601DateFormat.threadInstance();
        final JsonObject jo = je.getAsJsonObject();
        final String urlString =
            jo.get("url") != null ? jo.get("url").getAsJsonPrimitive().getAsString() : "/";
        final Map<String, Object> data =
            jo.get("data") != null ?
                (Map<String, Object>) jdc.deserialize(jo.get("data").getAsJsonObject(), mapType) :
                new HashMap<String, Object>();
        final ReferralCode referralCode;
        // "id" takes priority and is parsed through the store. Only when "id" is absent is
        // "shareId" wrapped in a ReferralCode with a null first argument.
        if (jo.get("id") != null) {
            final JsonPrimitive idPrimitive = jo.get("id").getAsJsonPrimitive();
            referralCode = referralCodes.parseReferralCode(idPrimitive.getAsString());
        } else {
            final JsonElement element = jo.get("shareId");
            if (element == null) {
                throw new JsonParseException(
                    "Serialized share missing one of the required properties id or shareId"
                );
            }
            referralCode = new ReferralCode(null, element.getAsJsonPrimitive().getAsString());
        }
        final Share share = new Share(Uri.parse(urlString), data, referralCode);
        if (jo.get("state") != null) {
            share.setState(jdc.<ShareState>deserialize(jo.get("state"), ShareState.class));
        }
        if (jo.get("createdAt") != null) {
            // The parse overload that takes a ParsePosition returns null instead of throwing on
            // text it cannot read, so a bad timestamp leaves createdAt null.
            share.setCreatedAt(dateFormat.parse(
                jo.get("createdAt").getAsJsonPrimitive().getAsString(),
                new ParsePosition(0)
            ));
        }
        if (jo.get("updatedAt") != null) {
            share.setUpdatedAt(dateFormat.parse(
                jo.get("updatedAt").getAsJsonPrimitive().getAsString(),
                new ParsePosition(0)
            ));
        }
        if (jo.get("isSubmitted") != null) {
            share.setSubmitted(jo.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }
        // Any value under "gifState" marks the share as a fallback; the value itself is not read.
        if (jo.get("gifState") != null) {
            share.setFallbackState();
        }
        if (jo.get("mediaId") != null) {
            share.setMediaId(jo.get("mediaId").getAsString());
        }
        final JsonElement baseUrl = jo.get("baseUrl");
        if (baseUrl != null) {
            share.setBaseUrl(baseUrl.getAsString());
        }
        return share;
    }

    /**
     * The output is always an object with a url, state, isSubmitted, createdAt, updatedAt and
     * data, plus exactly one of "id" or "shareId". gifState, mediaId and baseUrl are added only
     * when they apply.
     */
    public JsonElement writeShare(
            final Share src, final Type type, final JsonSerializationContext jsc
    ) {
        final DateFormat dateFormat = Iso8601DateFormat.threadInstance();
        final JsonObject jo = new JsonObject();
        final ReferralCode referralCode = src.getReferralCode();
        // A valid referral code is written whole as "id", and its toString form is what readShare
        // later hands to parseReferralCode. Otherwise only the share id is kept, under "shareId".
        if (referralCode.isValid()) {
            jo.add("id", new JsonPrimitive(referralCode.toString()));
        } else {
            jo.add("shareId", new JsonPrimitive(referralCode.getShareId()));
        }
        jo.add("url", new JsonPrimitive(src.getUrl().toString()));
        jo.add("state", jsc.serialize(src.getState(), ShareState.class));
        jo.add("isSubmitted", new JsonPrimitive(src.isSubmitted()));
        // Missing timestamps are written as explicit JSON nulls rather than being left out, so
        // both keys are always present.
        jo.add("createdAt", src.getCreatedAt() != null ?
            new JsonPrimitive(dateFormat.format(src.getCreatedAt())) : JsonNull.INSTANCE);
        jo.add("updatedAt", src.getUpdatedAt() != null ?
            new JsonPrimitive(dateFormat.format(src.getUpdatedAt())) : JsonNull.INSTANCE);
        // Only the literal "fallback" is written here, and readShare checks only that the key
        // exists.
        if (src.isFallback()) {
            jo.add("gifState", new JsonPrimitive("fallback"));
        }
        if (src.getMediaId() != null) {
            jo.add("mediaId", new JsonPrimitive(src.getMediaId()));
        }
        jo.add("data", jsc.serialize(src.getData()));
        final String baseUrl = src.getBaseUrl();
        if (baseUrl != null) {
            jo.add("baseUrl", new JsonPrimitive(baseUrl));
        }
        return jo;
    }

    @Override
    public Object deserialize(final JsonElement je, final Type type,
                              final JsonDeserializationContext jdc) {
        return readShare(je, type, jdc);
    }

    /**
     * The raw interface passes Object, so anything other than a Share fails the cast with a
     * ClassCastException.
     */
    @Override
    public JsonElement serialize(final Object src, final Type type,
                                 final JsonSerializationContext jsc) {
        return writeShare((Share)src, type, jsc);
    }
}
