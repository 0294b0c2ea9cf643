/*
 * The Hawk signature on the API client's requests.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks the Hawk Authorization header built by HawkSigner by recomputing its payload hash and MAC
 * with the JDK's MessageDigest and Mac. A second test sends a request through the SDK's API client
 * and checks that a body without a content type is still signed but carries no payload hash.
 */
@RunWith(RobolectricTestRunner.class)
public class HawkSignerTest {
    @Rule
    public SdkTests sdk = new SdkTests();

    /**
     * NO_WRAP keeps the Base64 output on one line, as a header value needs.
     */
    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void headerCarriesThePayloadHashAndTheMacOfTheRequest() throws Exception {
        HawkSigner signer = new HawkSigner("key-id", "secret", HawkAlgorithm.HMAC_SHA256);
        Buffer body = new Buffer().writeUtf8("{\"a\":1}");
        // The method is passed in lower case; the normalized string below expects it upper-cased.
        String header = signer.buildAuthHeader(new URI("http://127.0.0.1:8080/events?x=1"), "post",
                "application/json", "device-1", body);

        Map<String, String> fields = new HashMap<>();
        // Collects every key="value" pair of the header into a map, so fields can be checked in
        // any order.
        Matcher field = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        assertTrue(header.startsWith("Hawk "));
        assertEquals("key-id", fields.get("id"));
        assertEquals("device-1", fields.get("ext"));
        // The payload hash is SHA-256 over the payload tag, content type and body, each followed
        // by a newline, then Base64-encoded.
        String hash = base64(MessageDigest.getInstance("SHA-256").digest(
                "hawk.1.payload\napplication/json\n{\"a\":1}\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(hash, fields.get("hash"));
        // ts and nonce change per call, so they are taken from the header; the rest is fixed:
        // method, path with query, host, port, hash and ext, each line newline-terminated.
        String normalized = "hawk.1.header\n" + fields.get("ts") + "\n" + fields.get("nonce") + "\nPOST\n/events?x=1\n127.0.0.1\n443\n"
                + hash + "\ndevice-1\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The MAC is HMAC-SHA256 over the normalized string, keyed with the shared secret.
        assertEquals(base64(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8))), fields.get("mac"));
    }

    @Test
    public void aBodyWithoutAContentTypeGoesOutSignedWithoutAPayloadHash() throws Exception {
        sdk.start(new GarladorConfig());
        // A null media type gives a body with no content type.
        Request request = new Request.Builder().url(sdk.server.url() + "/issues").post(RequestBody.create(null, new byte[0])).build();
        try (Response response = DependencyManager.getInstance().getApiClient().client.newCall(request).execute()) {
            // The response's request shows the headers the client added, so the Authorization
            // header can be read there.
            String header = response.request().header("Authorization");
            assertTrue(header, header.startsWith("Hawk ") && !header.contains("hash="));
        }
    }
}
