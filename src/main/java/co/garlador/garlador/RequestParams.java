/*
 * OkHttp interceptor that sets each of its values as a header of every request.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RequestParams implements Interceptor {
    final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            request.header(value.getKey(), value.getValue());
        }
        return chain.proceed(request.build());
    }
}
