/*
 * OkHttp interceptor that adds a Hawk Authorization header to each request. It signs the outgoing
 * request through HawkSigner, hashing the body unless its content type is in the unhashed set. If
 * the server replies 401 with a Hawk challenge carrying a timestamp, it updates HawkSigner's
 * shared clock skew from that timestamp. It then re-signs and sends the request once more. The
 * signer, unhashed types and extra data are filled in by HawkInterceptorBuilder.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

class HawkInterceptor implements Interceptor {
    /**
     * Captures the server's timestamp in seconds from a Hawk www-authenticate header, for example
     * ts="1700000000".
     */
    private static final Pattern timestampPattern = Pattern.compile("ts=\"([0-9]+)\"");

    HawkSigner hawkSigner;
    final Set<String> unhashedContentTypes = new HashSet<>();
    Object extraData;

    /**
     * @param request   Original request
     * @return  Request with valid Hawk signed authorization header
     * @throws IOException  Thrown if the request body cannot be buffered
     */
    private Request signRequest(Request request) throws IOException {
        RequestBody body = request.body();
        String contentType = null;
        Buffer contentBuffer = null;

        // A body without a content type is signed like a request without one: no payload hash.
        if (body != null && body.contentType() != null) {
            MediaType mediaType = body.contentType();
            // Parameters are dropped, so "application/json; charset=utf-8" becomes
            // "application/json"; this bare form is what the unhashed set and the payload hash
            // use.
            contentType = mediaType.type() + "/" +
                    mediaType.subtype();

            // Bodies of unhashed content types (media) are not read
            if (!this.unhashedContentTypes.contains(contentType)) {
                // Must buffer the data so we can both hash and send it
                contentBuffer = new Buffer();
                BufferedSink out = Okio.buffer(Okio.sink(contentBuffer.outputStream()));
                body.writeTo(out);
                out.close();
            }
        }

        // The extra value is turned into a string on every request, so it reflects the object's
        // current toString.
        String extraStringData = this.extraData != null ?
                this.extraData.toString() : null;

        String auth = this.hawkSigner.buildAuthHeader(
                request.url().uri(),
                request.method(),
                contentType,
                extraStringData,
                contentBuffer);

        // The old header is removed first because the retry re-signs a request that already
        // carries an Authorization header.
        return request.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", auth)
                .build();
    }

    /**
     * Retries the request once with corrected clock skew when the server rejects it with a Hawk
     * timestamp
     * @param request   Original request
     * @param response  Response from the server
     * @param chain     Lets us retry new request
     * @return  Response of the retried request, or the original response
     * @throws IOException  Bubble up exception if retry goes wrong
     */
    private Response retryOnUnauthorized(Request request, Response response, Chain chain) throws IOException {
        // Only a 401 with a Hawk www-authenticate header that includes ts triggers a retry; every
        // other response is returned unchanged.
        if (response.code() != 401) return response;

        String authHeader = response.header("www-authenticate");
        if (authHeader == null) return response;
        if (!authHeader.startsWith("Hawk")) return response;

        Matcher matcher = timestampPattern.matcher(authHeader);
        if (!matcher.find()) return response;

        // Example: ts="1000" becomes 1,000,000 ms, and the skew becomes that minus local time for
        // every later signature.
        long timestampSeconds = Long.valueOf(matcher.group(1));
        long timestampMs = timestampSeconds * 1000;
        HawkSigner.setServerTime(timestampMs);
        DebugLog.addLongAttributeStatic("skewMs", HawkSigner.getClockSkew());

        // The rejected response is closed before the second call so its connection is released.
        response.close();

        // The retry's response is returned without being checked again, so a request is sent at
        // most twice.
        return chain.proceed(signRequest(request));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        long start = System.nanoTime();
        // Signing time is recorded apart from the network call; the retry path signs again without
        // being timed.
        Request signedRequest = signRequest(chain.request());
        DebugLog.addElapsedTime("hawkHeaderTimeMs", start);

        return retryOnUnauthorized(signedRequest, chain.proceed(signedRequest), chain);
    }

}
