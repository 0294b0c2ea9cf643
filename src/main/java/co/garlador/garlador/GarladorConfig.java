/*
 * Options given to Garlador.start: the listener for the app's share and referral callbacks, the
 * base URL of share links, the API server's URL, and a user agent and SDK name that are appended
 * to the SDK's own User-Agent. Every setter returns the same instance; an option left unset reads
 * as null, and the SDK then uses its default.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GarladorConfig {
    @Nullable private EventListener eventListener;
    @Nullable private Uri baseUrl;
    @Nullable private String apiUrl;
    @Nullable private String userAgent;
    @Nullable private String sdkName;

    @Keep
    public GarladorConfig() { }

    @Keep
    public GarladorConfig eventListener(@Nullable EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Share links are built on this URL; without it they use the host from the app's resources.
     */
    @Keep
    public GarladorConfig baseUrl(@Nullable Uri baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * The API server the SDK talks to, for example a local server during development.
     */
    @Keep
    public GarladorConfig apiUrl(@Nullable String apiUrl) {
        this.apiUrl = apiUrl;
        return this;
    }

    @Keep
    public GarladorConfig userAgent(@Nullable String userAgent, @Nullable String sdkName) {
        this.userAgent = userAgent;
        this.sdkName = sdkName;
        return this;
    }

    @Nullable
    EventListener getEventListener() {
        return eventListener;
    }

    @Nullable
    Uri getBaseUrl() {
        return baseUrl;
    }

    @Nullable
    String getApiUrl() {
        return apiUrl;
    }

    @Nullable
    String getUserAgent() {
        return userAgent;
    }

    @Nullable
    String getSdkName() {
        return sdkName;
    }
}
