/*
 * How the native library stores a frame file: J420, YUV 4:2:0 sampling.
 */
package co.garlador.garlador;

enum FrameFormat {
    J420(1, "j420");

    final int nativeValue;
    final String name;

    FrameFormat(int nativeValue, String name) {
        this.nativeValue = nativeValue;
        this.name = name;
    }
}
