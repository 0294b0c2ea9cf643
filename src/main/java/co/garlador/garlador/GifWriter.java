/*
 * Thin wrapper over the native GIF writer. The constructor opens the output with the color table
 * chosen at that moment, frames are then added, and finish completes the file.
 */
package co.garlador.garlador;

import java.util.Locale;

class GifWriter {

    /**
     * Static and volatile, so a change made on any thread applies to writers created afterwards,
     * while existing writers keep the table they captured.
     */
    volatile static GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    final GifColorTable colorTable;

    public void addFrame(byte[] frame) {
        JNI.getBridge().analyzeGifFrame(frame);
    }

    public void addFrame(byte[] frame, int delay) {
        JNI.getBridge().addGifFrame(frame, delay);
    }

    public boolean finish() {
        long size = JNI.getBridge().persistGif();
        // A non-negative value is taken as the file size and logged; a negative value means
        // failure.
        if (size >= 0) {
            DebugLog.addLongAttributeStatic("filesize", size);
            return true;
        } else {
            return false;
        }
    }

    GifWriter(int width, int height, String path) {
        colorTable = defaultColorTable;
        DebugLog.addStringAttributeStatic("colorTable", colorTable.name().toLowerCase(Locale.ENGLISH));
        JNI.getBridge().initGif(width, height, path, colorTable.libValue);
    }
}
