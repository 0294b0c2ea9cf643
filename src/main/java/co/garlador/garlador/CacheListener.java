/*
 * Receives the share behaviors from the server or its HTTP cache.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.util.List;

interface CacheListener {
    void setShareBehaviors(@Nullable List<ShareBehavior> behaviors);

    void setSimpleSharing(boolean value);
}
