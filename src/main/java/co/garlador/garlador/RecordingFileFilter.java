/*
 * Accepts the recording folders in the SDK's folder, which are its directories.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

class RecordingFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
