/*
 * Orders files by their last modification time, newest or oldest first.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

class FileOrderComparator implements Comparator<File> {
    final boolean newestFirst;

    FileOrderComparator(boolean newestFirst) {
        this.newestFirst = newestFirst;
    }

    @Override
    public int compare(File a, File b) {
        int oldestFirst = Long.compare(a.lastModified(), b.lastModified());
        return newestFirst ? -oldestFirst : oldestFirst;
    }
}
