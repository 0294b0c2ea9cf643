/*
 * Where the encoding of one frame left the video: more frames to come, all frames given, or this
 * frame failed.
 */
package co.garlador.garlador;

enum EncodeStatus {
    INCOMPLETE,
    COMPLETE,
    ERROR
}
