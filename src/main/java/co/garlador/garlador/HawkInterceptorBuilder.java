/*
 * Collects the key id, secret, extra data and unhashed content types for a HawkInterceptor, then
 * attaches a HawkSigner to it that always uses HMAC-SHA256.
 */
package co.garlador.garlador;

/**
 * Convenience for building OkHttp Hawk auth signer
 */
public class HawkInterceptorBuilder {
    private final static HawkAlgorithm algorithm = HawkAlgorithm.HMAC_SHA256;
    private final HawkInterceptor interceptor;
    private final String keyId;
    private final String secret;

    /**
     * Every call returns the same interceptor with a new signer, and setters called after build
     * still change that interceptor.
     */
    public HawkInterceptor build() {
        this.interceptor.hawkSigner = new HawkSigner(this.keyId, this.secret, algorithm);
        return this.interceptor;
    }

    public HawkInterceptorBuilder withExtra(Object extra) {
        this.interceptor.extraData = extra;
        return this;
    }

    public HawkInterceptorBuilder addUnhashedContentType(String contentType) {
        this.interceptor.unhashedContentTypes.add(contentType);
        return this;
    }

    public HawkInterceptorBuilder(String keyId, String secret) {
        this.interceptor = new HawkInterceptor();
        this.keyId = keyId;
        this.secret = secret;
    }
}
