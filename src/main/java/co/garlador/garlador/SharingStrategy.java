/*
 * How a share presents the recording: as a link with the media, or as the media itself.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

@Keep
public enum SharingStrategy {
    LINK,
    MEDIA
}
