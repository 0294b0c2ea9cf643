/*
 * Handed to native code under FONT_GENERATOR_FACTORY, which makes through it the font generators
 * that render text into bitmaps.
 */
package com.zf.font;

public class ZFontGeneratorFactory {
}
