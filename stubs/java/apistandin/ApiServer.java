/*
 * Stand-in for the SDK's HTTP API server, a small local replacement for runs and tests. It listens
 * on 127.0.0.1 only and keeps everything in memory; Hawk signatures go unchecked, but the ext value
 * of each Authorization header names the device, which gets an 8-character user id on first
 * contact. Its endpoints:
 *   POST /shares                 stores the share; answers its id, the sender's user id plus share id
 *   POST /gifs?shareId=&mediaId= stores the media of one of the device's shares, sent before or after it
 *   GET  /shares?ids=            answers the stored shares with those ids and the device's notifications
 *   POST /events                 takes a batch of events: a session-started event whose link carries
 *                                another device's share marks it opened and leaves a received-share-
 *                                opened notification for this device and a sent-share-opened one for
 *                                the sender; answers the device's notifications and its user id
 *   POST /issues                 stores a debug report
 *   POST|GET /apps/<app>/share-behaviors/android  stores / answers the app's share behaviors
 * Each notification is answered once. Run it with: java apistandin.ApiServer [port] (8080 by
 * default), and point the SDK at it with GarladorConfig.apiUrl("http://127.0.0.1:<port>").
 */
package apistandin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-memory HTTP server that answers every path through one synchronized handle method, so
 * requests run one at a time against shared maps of user ids, shares, media, notifications,
 * devices that have had a session, and behaviors. handle reads the body and query, records the
 * method and path, then dispatches on both; an unknown route gets 404, and any RuntimeException
 * while parsing or handling gets 400 with an empty JSON object. Media is keyed by the same id that
 * postShare stores a share under, so bytes already sent to /gifs are attached to the share. A
 * share posted again under an existing id keeps the earlier share's state. The public lists and
 * shares() expose what arrived.
 */
public class ApiServer {
    private static final Pattern EXT = Pattern.compile("ext=\"([^\"]*)\"");
    private static final Pattern SHARE_CODE = Pattern.compile("[?&]_m=([0-9a-zA-Z_-]+)");
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** A stored share: the device that sent it, its id (sender's user id plus share id) and JSON. */
    public static class StoredShare {
        public final String device;
        public final String id;
        public final JsonObject json;
        public final Map<String, byte[]> media;

        StoredShare(String device, String id, JsonObject json, Map<String, byte[]> media) {
            this.device = device;
            this.id = id;
            this.json = json;
            this.media = media;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, StoredShare> shares = new LinkedHashMap<>();
    private final Map<String, Map<String, byte[]>> media = new HashMap<>();
    private final Map<String, List<JsonObject>> notifications = new HashMap<>();
    private final Set<String> devicesWithSession = new HashSet<>();
    private final Map<String, String> behaviors = new HashMap<>();
    /** Every request ("GET /path"), every event received, and every debug report, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();
    public final List<JsonObject> issues = new ArrayList<>();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<StoredShare> shares() {
        return new ArrayList<>(shares.values());
    }

    public synchronized String userIdOf(String device) {
        return userIds.computeIfAbsent(device, d -> randomId(8));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String device = deviceOf(exchange);
            String method = exchange.getRequestMethod();
            String path = uri.getPath();
            byte[] body = read(exchange.getRequestBody());
            Map<String, String> query = query(uri.getRawQuery());
            requests.add(method + " " + path);
            if (method.equals("POST") && path.equals("/shares")) {
                respond(exchange, 200, postShare(device, parse(body).getAsJsonObject("data")), null);
            } else if (method.equals("POST") && path.equals("/gifs")) {
                mediaOf(userIdOf(device) + query.get("shareId")).put(query.get("mediaId"), body);
                respond(exchange, 200, new JsonObject(), null);
            } else if (method.equals("GET") && path.equals("/shares")) {
                JsonArray found = new JsonArray();
                for (String id : query.getOrDefault("ids", "").split(",")) {
                    StoredShare share = shares.get(id);
                    if (share != null) {
                        found.add(share.json);
                    }
                }
                JsonObject answer = new JsonObject();
                answer.add("data", found);
                answer.add("notifications", takeNotifications(device));
                respond(exchange, 200, answer, null);
            } else if (method.equals("POST") && path.equals("/events")) {
                for (JsonElement event : parse(body).getAsJsonArray("data")) {
                    handleEvent(device, event.getAsJsonObject());
                }
                JsonObject answer = new JsonObject();
                answer.add("notifications", takeNotifications(device));
                answer.addProperty("referralCode", userIdOf(device));
                respond(exchange, 200, answer, null);
            } else if (method.equals("POST") && path.equals("/issues")) {
                issues.add(parse(body).getAsJsonObject());
                respond(exchange, 200, new JsonObject(), null);
            } else if (path.startsWith("/apps/") && path.endsWith("/share-behaviors/android")) {
                if (method.equals("POST")) {
                    behaviors.put(path, new String(body, StandardCharsets.UTF_8));
                    respond(exchange, 200, new JsonObject(), null);
                } else {
                    String stored = behaviors.getOrDefault(path, "{\"data\":[]}");
                    respond(exchange, 200, parse(stored.getBytes(StandardCharsets.UTF_8)), "max-age=300");
                }
            } else {
                respond(exchange, 404, new JsonObject(), null);
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, new JsonObject(), null);
        }
    }

    private JsonObject postShare(String device, JsonObject share) {
        String userId = userIdOf(device);
        // A share made before its device knew its user id carries only its own short id.
        String id = share.has("id") ? share.get("id").getAsString() : userId + share.get("shareId").getAsString();
        share.remove("shareId");
        share.addProperty("id", id);
        share.addProperty("isSubmitted", true);
        StoredShare existing = shares.get(id);
        if (existing != null) {
            share.add("state", existing.json.get("state"));
        }
        shares.put(id, new StoredShare(device, id, share, mediaOf(id)));
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private Map<String, byte[]> mediaOf(String shareId) {
        return media.computeIfAbsent(shareId, id -> new LinkedHashMap<>());
    }

    private void handleEvent(String device, JsonObject event) {
        events.add(event);
        if (!"session-started".equals(event.get("name").getAsString())) {
            return;
        }
        boolean firstSession = devicesWithSession.add(device);
        JsonObject payload = event.getAsJsonObject("payload");
        JsonElement url = payload != null ? payload.get("url") : null;
        Matcher code = url != null && url.isJsonPrimitive() ? SHARE_CODE.matcher(url.getAsString()) : null;
        if (code == null || !code.find()) {
            return;
        }
        StoredShare share = shares.get(code.group(1));
        if (share == null || share.device.equals(device)) {
            return;
        }
        share.json.addProperty("state", "OPENED");
        notify(device, "received-share-opened", firstSession, userIdOf(share.device), share);
        notify(share.device, "sent-share-opened", firstSession, userIdOf(device), share);
    }

    private void notify(String device, String type, boolean firstSession, String otherUserId, StoredShare share) {
        JsonObject notification = new JsonObject();
        notification.addProperty("type", type);
        notification.addProperty("firstSession", firstSession);
        notification.addProperty("userId", otherUserId);
        notification.add("share", share.json.deepCopy());
        notification.addProperty("createdAt", now());
        notifications.computeIfAbsent(device, d -> new ArrayList<>()).add(notification);
    }

    private JsonArray takeNotifications(String device) {
        JsonArray taken = new JsonArray();
        List<JsonObject> pending = notifications.remove(device);
        if (pending != null) {
            pending.forEach(taken::add);
        }
        return taken;
    }

    private String deviceOf(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher ext = auth != null ? EXT.matcher(auth) : null;
        return ext != null && ext.find() ? ext.group(1) : "";
    }

    private String randomId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return id.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body, String cacheControl) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.garlador.v2+json");
        if (cacheControl != null) {
            exchange.getResponseHeaders().set("Cache-Control", cacheControl);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
