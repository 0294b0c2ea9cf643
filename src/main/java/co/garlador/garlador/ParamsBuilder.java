/*
 * Fluent builder that puts string key-value pairs into a single RequestParams, which getParams
 * returns.
 */
package co.garlador.garlador;

public class ParamsBuilder {
    private final RequestParams params = new RequestParams();

    public RequestParams getParams() {
        return params;
    }

    public ParamsBuilder put(String key, String value) {
        params.values.put(key, value);
        return this;
    }
}
