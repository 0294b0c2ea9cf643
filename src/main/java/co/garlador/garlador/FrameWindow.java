/*
 * A run of frames, from start to end inclusive, with its summed score.
 */
package co.garlador.garlador;

class FrameWindow {
    int start;
    int end;
    int score;

    FrameWindow(int start, int end, int score) {
        this.start = start;
        this.end = end;
        this.score = score;
    }
}
