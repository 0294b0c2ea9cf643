/*
 * Saving a raw RGBA buffer as a JPEG.
 */
package com.zf.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapFileSaverTest {
    @Test
    public void rgbaBufferBecomesJpegInPictures() {
        // 2 by 2 pixels at 4 bytes each gives 16 bytes.
        byte[] rgba = new byte[2 * 2 * 4];
        for (int i = 0; i < 4; ++i) {
            // Each pixel gets red 0xF0, green and blue 0, alpha 0xFF.
            rgba[i * 4] = (byte) 0xF0; // red, opaque
            rgba[i * 4 + 3] = (byte) 0xFF;
        }
        String path = BitmapFileSaver.saveBitmap("shot.jpg", rgba, 2, 2);
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The returned path is absolute and inside the app's external Pictures directory.
        assertEquals(new File(pictures, "shot.jpg").getAbsolutePath(), path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(2, saved.getWidth());
        int pixel = saved.getPixel(1, 1);
        // JPEG is lossy, so the test allows a margin: getPixel returns ARGB, red (bits 16 to 23)
        // must be above 0xD0 and blue (low byte) below 0x30.
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xFF) > 0xD0 && (pixel & 0xFF) < 0x30);
        // A null buffer gives an empty path and no exception.
        assertEquals("", BitmapFileSaver.saveBitmap("none.jpg", null, 2, 2));
    }
}
