/*
 * The share behaviors used until the server sends its own: none, so every app gets the default
 * choice of file.
 */
package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

final class DefaultBehaviors {
    static final Map<String, Integer> LINK_GIF = Collections.emptyMap();
    static final Map<String, Integer> LINK_IMAGE = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_GIF = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_IMAGE = Collections.emptyMap();

    private DefaultBehaviors() {}
}
