/*
 * OkHttp interceptor that records one request's details as DebugLog attributes: method, host, path
 * with query, server IP, DNS resolve time from DnsTimer, request duration, status and two response
 * headers. DNS time is read from DnsTimer for the request host, and the duration is taken around
 * chain.proceed only.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class TimingInterceptor implements Interceptor {
    private final DnsTimer dnsTimer;

    TimingInterceptor(final @NonNull DnsTimer dnsTimer) {
        this.dnsTimer = dnsTimer;
    }

    static @NonNull String pathWithQuery(HttpUrl url) {
        final String query = url.encodedQuery();
        if (query == null) {
            return url.encodedPath();
        }
        return url.encodedPath() + "?" + query;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        // Method names are uppercased with a fixed locale so the result is the same whatever the
        // device language.
        DebugLog.addStringAttributeStatic("method", request.method().toUpperCase(Locale.ENGLISH));
        DebugLog.addStringAttributeStatic("host", request.url().host());
        DebugLog.addStringAttributeStatic("path", pathWithQuery(request.url()));

        // chain.connection() is non-null only for an interceptor registered as a network
        // interceptor, and this chain depends on it.
        DebugLog.addStringAttributeStatic("serverIp",
            chain.connection()
                .route()
                .socketAddress()
                .getAddress()
                .getHostAddress());

        final String host = request.url().host();
        // Nanoseconds are divided by one million to give milliseconds.
        DebugLog.addDoubleAttributeStatic("dnsResolveMs", this.dnsTimer.removeLookupTime(host) / 1000000.0f);

        final long start = System.nanoTime();

        final Response response = chain.proceed(request);

        DebugLog.addDoubleAttributeStatic("requestTimeMs",
            (System.nanoTime() - start) / 1000000.0f);

        DebugLog.addIntAttributeStatic("status", response.code());
        // header() returns null when the response lacks the header, and that null is passed on as
        // is.
        DebugLog.addStringAttributeStatic("requestId", response.header("X-Request-ID"));
        DebugLog.addStringAttributeStatic("via", response.header("Via"));

        return response;
    }
}
