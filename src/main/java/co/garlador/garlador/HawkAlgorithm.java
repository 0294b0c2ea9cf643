/*
 * MAC algorithms for Hawk signatures, with the name the Java Mac factory knows each by.
 */
package co.garlador.garlador;

enum HawkAlgorithm {
    HMAC_SHA256("HmacSHA256");

    final String javaInstanceName;

    HawkAlgorithm(String javaInstanceName) {
        this.javaInstanceName = javaInstanceName;
    }
}
