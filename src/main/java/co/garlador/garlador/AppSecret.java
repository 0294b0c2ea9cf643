/*
 * Gson model of the credentials inside an app configuration: the key id that identifies the app
 * to the server and the secret key that signs its requests.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

class AppSecret {
    @SerializedName("serverPublicKey")
    String serverPublicKey;

    @SerializedName("secretKey")
    String secretKey;
}
