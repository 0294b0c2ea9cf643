/*
 * Builds Hawk Authorization header values for outgoing requests. Each instance holds a key id, a
 * secret and an algorithm. These sign a normalized string made of timestamp, random nonce, method,
 * path and query, host, port, optional payload hash and optional extra data. The header lists
 * those values together with the base64 MAC. One static clock skew, shared by every instance,
 * shifts the timestamp so it can follow server time after a rejection.
 */
package co.garlador.garlador;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

class HawkSigner {
    /**
     * 62 characters: upper- and lower-case letters and digits, matching the literal that
     * generateNonce samples from.
     */
    private static final int alphabetSize = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length();
    private static final SecureRandom random = new SecureRandom();
    /**
     * Server time minus local time in ms; 0 until setServerTime or setClockSkew is called.
     */
    private static long clockSkewMs;

    private final String keyId;
    private final String secret;
    private final HawkAlgorithm algorithm;

    public static long getClockSkew() {
        return clockSkewMs;
    }

    public static void setClockSkew(long skewMs) {
        clockSkewMs = skewMs;
    }

    public static long getNowMs() {
        return System.currentTimeMillis() + clockSkewMs;
    }

    /**
     * Example: server time 1,000,000 ms with local time 998,000 ms gives a skew of +2,000, so
     * getNowMs then returns local time plus 2,000.
     */
    public static void setServerTime(long serverTimeMs) {
        clockSkewMs = serverTimeMs - System.currentTimeMillis();
    }

    public HawkSigner(@NonNull String keyId, @NonNull String secret, @NonNull HawkAlgorithm algorithm) {
        this.keyId = keyId;
        this.secret = secret;
        this.algorithm = algorithm;
    }

    /**
     * The normalized payload is "hawk.1.payload", the bare content type, and the body bytes, each
     * followed by a newline; the returned string is what goes into the hash field.
     */
    @NonNull
    private String computePayloadHash(@NonNull String contentType, @NonNull Buffer data)
            throws IOException {
        byte[] lf = MediaFiles.toUtf8Bytes("\n");
        Buffer normalized = new Buffer();
        normalized.write(MediaFiles.toUtf8Bytes("hawk.1.payload\n"));
        normalized.write(MediaFiles.toUtf8Bytes(contentType));
        normalized.write(lf);
        normalized.write(data.readByteString());
        normalized.write(lf);
        return normalized.sha256().base64();
    }

    /**
     * Returns the MAC of the normalized string. Each of its nine fields ends with a newline, and a
     * null hash or extra leaves an empty line in its place.
     */
    private String computeHeaderMac(
            long timestampSeconds,
            @NonNull URI uri,
            @NonNull String nonce,
            @NonNull String method,
            String payloadHash,
            String extra) {
        StringBuilder s = new StringBuilder(1024);
        s.append("hawk.1.header\n");
        s.append(timestampSeconds).append('\n');
        s.append(nonce).append('\n');
        s.append(method.toUpperCase(Locale.ENGLISH)).append('\n');

        // Raw forms keep the percent-encoding as sent; a query is written only when present, so
        // "/x" stays without a trailing "?".
        String path = uri.getRawPath();
        s.append(path);
        if (uri.getQuery() != null) {
            s.append('?').append(uri.getRawQuery());
        }
        s.append('\n');
        s.append(uri.getHost().toLowerCase(Locale.ENGLISH)).append('\n');
        // The port field is always 443, whatever port the URI carries.
        s.append("443").append('\n');

        if (payloadHash != null) {
            s.append(payloadHash);
        }
        s.append('\n');
        if (extra != null) {
            s.append(extra);
        }
        s.append('\n');

        return computeMac(s.toString());
    }

    private String computeMac(String normalizedString) {
        try {
            // A new Mac is created and keyed on every call, so signing keeps no shared Mac state
            // between requests.
            Mac mac = Mac.getInstance(this.algorithm.javaInstanceName);
            // There's probably a more efficient way to cache this
            mac.init(new SecretKeySpec(this.secret.getBytes("UTF-8"), this.algorithm.javaInstanceName));
            byte[] signature = mac.doFinal(normalizedString.getBytes("UTF-8"));
            return base64Encode(signature);
        } catch (NoSuchAlgorithmException
                | InvalidKeyException
                | UnsupportedEncodingException e) {
            // These should not happen as they're all constant parameters
            throw new AssertionError(e);
        }
    }

    public String buildAuthHeader(@NonNull URI uri, @NonNull String method, @Nullable String contentType, @Nullable String extraData, @Nullable Buffer content)
            throws IOException {
        // Whole seconds of skew-adjusted time; for example 1,700,000,123,456 ms becomes
        // 1,700,000,123.
        long timestamp = getNowMs() / 1000;
        String mac;
        String payloadHash;
        String nonce = generateNonce();

        // The payload is hashed only when both the body and its type are present; media bodies
        // arrive with a null buffer and so go unhashed.
        if (content == null || contentType == null) {
            payloadHash = null;
        } else {
            payloadHash = computePayloadHash(contentType, content);
        }
        mac = computeHeaderMac(timestamp, uri, nonce, method, payloadHash, extraData);

        StringBuilder b = new StringBuilder(1024);
        b.append("Hawk ");
        b.append("id=\"").append(this.keyId);
        b.append("\", ts=\"").append(timestamp);
        b.append("\", nonce=\"").append(nonce);
        // The hash attribute depends only on whether content is present, matching whether
        // computePayloadHash ran above.
        if (content != null) {
            b.append("\", hash=\"").append(payloadHash);
        }
        // Leaving ext out when it is empty agrees with the normalized string, where an empty extra
        // adds nothing before its newline.
        if (extraData != null && !"".equals(extraData)) {
            b.append("\", ext=\"").append(extraData);
        }
        b.append("\", mac=\"").append(mac);
        b.append('"');

        return b.toString();
    }

    /**
     * Six characters from 62 give 62^6 = 56,800,235,584 possible nonces per timestamp.
     */
    private static String generateNonce() {
        final StringBuilder builder = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(alphabetSize)));
        }
        return builder.toString();
    }

    private String base64Encode(@NonNull byte[] bytes) {
        // NO_WRAP keeps the encoded value on a single line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
