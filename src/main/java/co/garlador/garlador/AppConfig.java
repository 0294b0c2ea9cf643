/*
 * Decodes an app configuration string in three steps: Base64, then raw deflate inflated with a
 * preset dictionary, then JSON parsed by Gson. The JSON gives the app identifier and an AppSecret
 * that holds the server public key and the secret key. An inflate failure or a null parse result
 * becomes a RuntimeException, so callers get either a filled object or an exception.
 */
package co.garlador.garlador;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class AppConfig {
    /**
     * Preset dictionary of common JSON substrings. The encoder must have used the same bytes, or
     * inflation fails.
     */
    private static final byte[] dictionary = MediaFiles.toUtf8Bytes("customDomain" +
            "serverPublicKey" +
            "appIdentifier" +
            "secret" +
            "id\":");

    @NonNull
    public static AppConfig decode(String encodedConfig) {
        byte[] decoded = Base64.decode(encodedConfig, Base64.NO_WRAP);
        // Passing true selects raw deflate, with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        inflater.setDictionary(dictionary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream inflaterStream = new InflaterOutputStream(out, inflater);

        try {
            inflaterStream.write(decoded);
            String decompressedJson = new String(out.toByteArray(), "UTF-8");
            AppConfig result = new Gson().fromJson(decompressedJson, AppConfig.class);
            if (result == null) {
                throw new RuntimeException("Invalid app configuration");
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Invalid app configuration");
        } finally {
            // Frees the inflater's native memory now rather than at finalization.
            inflater.end();
        }
    }

    @SerializedName("appIdentifier")
    private String appIdentifier;

    @SerializedName("secret")
    private AppSecret secret;

    @NonNull
    public String getServerPublicKey() {
        // This throws NullPointerException if the JSON had no secret object.
        return secret.serverPublicKey;
    }

    @NonNull
    public String getAppIdentifier() {
        return appIdentifier;
    }

    @NonNull
    public String getSecretKey() {
        return secret.secretKey;
    }

    /**
     * The constructor is private, so instances come only from decode through Gson.
     */
    private AppConfig() {
    }
}
