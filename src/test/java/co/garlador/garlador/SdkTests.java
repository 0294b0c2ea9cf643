/*
 * Test helper for the SDK: makes app keys in the format AppConfig reads, runs a local API
 * stand-in, and clears the SDK's process-wide state between tests, since each Robolectric test
 * has a new application and new app directories.
 */
package co.garlador.garlador;

import android.os.Looper;
import android.util.Base64;

import apistandin.ApiServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class SdkTests extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        restart();
        server = new ApiServer(0);
    }

    /** Clears the SDK's state as a new process would have it; files and preferences stay. */
    public void restart() throws ReflectiveOperationException {
        clear(Garlador.class, "instance");
        clear(Garlador.class, "pendingDeepLink");
        clear(DependencyManager.class, "instance");
        clear(CacheManager.class, "instance");
        clear(RecordingManager.class, "captor");
        clear(SharingManager.class, "sharingInProgress");
        AppCallback.callbackHandler.set(null);
        clear(DebugLog.INSTANCE, "debugSink");
        clear(DebugLog.INSTANCE, "pendingReport");
        DebugLog.setDebugEnabled(false);
        // The file provider keeps the roots of the first app directory it saw.
        SdkTests.<java.util.Map<?, ?>>field(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Starts the SDK against the local API stand-in, unless the config names another server. */
    public Garlador start(GarladorConfig config) {
        return Garlador.start(RuntimeEnvironment.getApplication(), appKey("cats-test"),
                config.getApiUrl() == null ? config.apiUrl(server.url()) : config);
    }

    /** A request to the API stand-in as another device would send it; answers the JSON reply. */
    public JsonObject request(String method, String path, String device, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Hawk id=\"other\", ext=\"" + device + "\"");
        if (json != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Base64 of the raw deflate, with AppConfig's preset dictionary, of the app's JSON. */
    public static String appKey(String appId) {
        String json = "{\"appIdentifier\":\"" + appId + "\",\"secret\":{\"serverPublicKey\":\"key-" + appId
                + "\",\"secretKey\":\"secret-" + appId + "\"}}";
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setDictionary(SdkTests.<byte[]>field(AppConfig.class, "dictionary"));
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] out = new byte[1024];
        int length = deflater.deflate(out);
        return Base64.encodeToString(java.util.Arrays.copyOf(out, length), Base64.NO_WRAP);
    }

    /**
     * Lets time pass, for the main looper and for the delayed tasks of the SDK's threads, until the
     * condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, field.getType() == boolean.class ? (Object) false : null);
    }
}
