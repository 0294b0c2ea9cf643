/*
 * What each overflow strategy keeps, score changes, and the clamping of recording settings.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Builds each overflow strategy from a RecordingConfig and feeds it frames through the capture
 * helper, then checks which frame numbers it keeps, in what order, and which files stay on disk.
 * It also checks that a score change reaches a live HIGHLIGHT recording, that config setters clamp
 * bad values with a logged warning, and what merge keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class OverflowStrategyTest {
    @Rule
    public SdkTests sdk = new SdkTests();

    /**
     * The id is the strategy's name and the peak location is 0.5, which only matters for
     * HIGHLIGHT.
     */
    private static BaseOverflowStrategy strategy(OverflowStrategy kind, int maxFrames) {
        return new RecordingConfig().id(kind.toString()).maxFrames(maxFrames).peakLocation(0.5).overflowStrategy(kind)
                .createRecording(RuntimeEnvironment.getApplication()).getOverflowStrategy();
    }

    /** Captures one frame as Recording does: the strategy numbers it, the file is written, then finish. */
    private static void capture(BaseOverflowStrategy strategy, int score) throws IOException {
        strategy.addFrameScore(score);
        // A negative number means the strategy drops this frame: no file is written and finish is
        // not called.
        int number = strategy.nextFrameNumber(false);
        if (number >= 0) {
            strategy.getFile().mkdirs();
            new FileOutputStream(new File(strategy.getFile(), Integer.toString(number))).close();
            // finish runs after the file exists, so the strategy can account for or delete files
            // already on disk.
            strategy.finish();
        }
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    private static List<String> onDisk(BaseOverflowStrategy strategy) {
        List<String> names = new ArrayList<>();
        for (String name : strategy.getFile().list()) {
            names.add(name);
        }
        // File.list() gives no fixed order, so names are sorted as strings before comparing.
        names.sort(null);
        return names;
    }

    @Test
    public void latestKeepsARingOfTheNewestFrames() throws IOException {
        BaseOverflowStrategy latest = strategy(OverflowStrategy.LATEST, 3);
        for (int i = 0; i < 5; i++) {
            capture(latest, 0);
        }
        assertEquals(3, latest.getFrameCount());
        // With 3 slots, frames get numbers 0, 1, 2, 0, 1; listed oldest first, slot 2 holds the
        // third frame, then 0 and 1 the fourth and fifth.
        assertEquals(List.of("2", "0", "1"), names(latest.getFrameFiles()));
    }

    @Test
    public void timelapseThinsOutItsFrames() throws IOException {
        BaseOverflowStrategy timelapse = strategy(OverflowStrategy.TIMELAPSE, 3);
        for (int i = 0; i < 9; i++) {
            capture(timelapse, 0);
        }
        // Nine frames thinned to three keep 0, 4 and 8, and the disk listing matches, so dropped
        // frame files are deleted.
        assertEquals(List.of("0", "4", "8"), names(timelapse.getFrameFiles()));
        assertEquals(List.of("0", "4", "8"), onDisk(timelapse));
        assertEquals(3, timelapse.getFrameCount());
    }

    @Test
    public void highlightKeepsTheBestRunOfFrames() throws IOException {
        BaseOverflowStrategy highlight = strategy(OverflowStrategy.HIGHLIGHT, 3);
        // Frames 0 to 7 get these scores in order.
        for (int score : new int[] {0, 0, 5, 5, 5, 0, 0, 0}) {
            capture(highlight, score);
        }
        // The run ends one frame after the peak, as a peak location of 0.5 of 3 frames asks.
        assertEquals(List.of("3", "4", "5"), names(highlight.getFrameFiles()));
        // The recording score is the sum over the kept frames 3, 4 and 5: 5 + 5 + 0 = 10.
        assertEquals(10, highlight.getRecordingScore());
        // Frames 6 and 7, captured after the run, are still on disk, so getFrameFiles, not the
        // folder, says what is kept.
        assertEquals(List.of("3", "4", "5", "6", "7"), onDisk(highlight));
    }

    @Test
    public void scoreChangesReachTheRecordingsHighlight() throws Exception {
        Garlador garlador = sdk.start(new GarladorConfig());
        garlador.startRecording(RecordingTest.coloredView(Color.RED),
                new RecordingConfig().id("hl").frameRate(20).maxFrames(100).overflowStrategy(OverflowStrategy.HIGHLIGHT));
        SdkTests.await(() -> garlador.getNumberOfFrames("hl") >= 1);
        // The score change goes to the recording in progress; it can only land once a frame
        // exists.
        garlador.registerScoreChange(7);
        SdkTests.await(() -> garlador.getRecordingScore("hl") == 7);
    }

    @Test
    public void configSettersClampBadInputWithAWarningAndMergeKeepsTheSettings() {
        ShadowLog.clear();
        // Four out-of-range values give four warnings: frame rate 0 becomes 1, max frames -3
        // becomes 1, delay -5 becomes 0, and peak 1.5 becomes 1.0.
        RecordingConfig config = new RecordingConfig().frameRate(0).maxFrames(-3).lastFrameDelay(-5).peakLocation(1.5);
        assertEquals(1, config.getFrameRate());
        assertEquals(1, config.getPlaybackFrameRate());
        assertEquals(1, config.getMaxFrames());
        assertEquals(0, config.getLastFrameDelay());
        assertEquals(1.0, config.getPeakLocation(), 0);
        assertEquals(4, ShadowLog.getLogsForTag("Garlador").size());
        // An unset playback rate gives 1 for a clamped capture rate of 1 but 30 for 25, while an
        // explicitly set playback rate of 7 is kept whatever the capture rate.
        assertEquals(30, new RecordingConfig().frameRate(25).getPlaybackFrameRate());
        assertEquals(7, new RecordingConfig().playbackFrameRate(7).frameRate(25).getPlaybackFrameRate());
        // Merging a TIMELAPSE config with one that sets only maxFrames yields LATEST, while a
        // strategy set explicitly to null stays null.
        ImmutableRecordingConfig merged = new RecordingConfig().overflowStrategy(OverflowStrategy.TIMELAPSE).merge(new RecordingConfig().maxFrames(1));
        assertEquals(OverflowStrategy.LATEST, merged.overflowStrategy.get());
        assertNull(new RecordingConfig().overflowStrategy(null).merge(new RecordingConfig().maxFrames(1)).overflowStrategy.get());
        FrameOverlay overlay = new BitmapFrameOverlay(7);
        BaseOverflowStrategy strategy = strategy(OverflowStrategy.LATEST, 2);
        // The overlay and strategy objects come out of merge as the same instances, not copies.
        merged = new RecordingConfig().merge(new RecordingConfig().setLastFrameOverlay(overlay).setBaseOverflowStrategy(strategy));
        assertSame(overlay, merged.buildLastFrameOverlay());
        assertSame(strategy, merged.createRecording(RuntimeEnvironment.getApplication()).getOverflowStrategy());
    }
}
