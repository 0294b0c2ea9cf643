/*
 * Accepts the files whose name ends with the given extension, such as ".gif".
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

class MediaFileFilter implements FileFilter {
    final SharingManager manager;
    final String extension;

    MediaFileFilter(SharingManager manager, String extension) {
        this.manager = manager;
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(extension);
    }
}
