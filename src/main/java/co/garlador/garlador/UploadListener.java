/*
 * Told when a media upload failed, with the file to keep for a retry, and when a share upload or
 * fetch failed.
 */
package co.garlador.garlador;

import java.io.File;

interface UploadListener {
    void onMediaFileReady(File file, Share share);

    void onUploadFailed();
}
