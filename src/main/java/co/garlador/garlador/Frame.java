/*
 * One decoded frame: its size and its RGBA pixels, four bytes each, in a buffer that the native
 * library fills and frees. A frame may be reused for several reads; release frees the pixels.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

class Frame {
    int width;
    int height;
    @Nullable ByteBuffer bytes;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void release() {
        JNI.getBridge().freeFrame(this);
    }
}
