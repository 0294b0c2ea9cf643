/*
 * Makes the font generators that render text into bitmaps for native code.
 */
package com.zf.font;

public class ZFontGeneratorFactory {
}
