/*
 * Recording a view: the timer, single frames, pause, stop, reload, delete and keeping completed
 * recordings.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Records views through the SDK and checks the frame count and each recording's saved
 * recordingState.json. It covers a timed recording up to maxFrames and its reload after a restart,
 * single captures under the empty id, and pause, which freezes the count without finishing. It
 * also covers completed recordings removed when a new one starts unless kept, and deleteRecording.
 * coloredView and recordingDir are also used by other test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public SdkTests sdk = new SdkTests();

    /**
     * Laying the view out at 64x48 gives it a size to draw; otherwise a capture would have no
     * pixels.
     */
    static View coloredView(int color) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setBackgroundColor(color);
        view.layout(0, 0, 64, 48);
        return view;
    }

    static File recordingDir(String id) {
        // A recording's folder is named by the MD5 hex of its id under the Garlador files folder,
        // so tests can find it without the SDK.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Garlador/" + MediaFiles.md5Hex(id));
    }

    /** The recording's saved state, or null while it is not written (or being written). */
    static JsonObject state(String id) throws Exception {
        File file = new File(recordingDir(id), "recordingState.json");
        JsonElement state = file.exists() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))) : null;
        return state != null && state.isJsonObject() ? state.getAsJsonObject() : null;
    }

    /** Whether the recording's saved state says it is finished; the state is read once. */
    static boolean finished(String id) throws Exception {
        JsonObject state = state(id);
        // dateFinished is only written once a recording is stopped.
        return state != null && state.has("dateFinished");
    }

    @Test
    public void recordsOnItsTimerUntilStoppedAndReloadsFromDisk() throws Exception {
        Garlador garlador = sdk.start(new GarladorConfig());
        garlador.startRecording(coloredView(Color.RED), new RecordingConfig().id("run").frameRate(20).maxFrames(5));
        SdkTests.await(() -> garlador.getNumberOfFrames("run") == 5);
        garlador.stopRecording();
        SdkTests.await(() -> finished("run"));
        // The strategy's size counts captured frames and may exceed five, while getNumberOfFrames
        // stops at maxFrames.
        int captured = state("run").getAsJsonObject("overflowStrategy").getAsJsonObject("data").get("size").getAsInt();
        assertTrue(captured >= 5);
        SdkTests.await(() -> true);
        Thread.sleep(300);
        // After 300 ms the size is unchanged, so no frames are captured after stop.
        assertEquals(captured, state("run").getAsJsonObject("overflowStrategy").getAsJsonObject("data").get("size").getAsInt());
        assertEquals(64, state("run").get("width").getAsInt());
        assertTrue(garlador.getFrameRate("run") > 0);
        assertEquals(0, garlador.getRecordingScore("run"));

        sdk.restart();
        Garlador again = sdk.start(new GarladorConfig());
        // After a restart the recording is read back from disk with its five frames; an unknown id
        // reports -1.
        assertEquals(5, again.getNumberOfFrames("run"));
        assertEquals(-1, again.getNumberOfFrames("never"));
    }

    @Test
    public void captureFrameAddsSingleFramesAndPauseStopsTheTimer() throws Exception {
        Garlador garlador = sdk.start(new GarladorConfig());
        View view = coloredView(Color.BLUE);
        // captureFrame with no recording running adds to the recording under the empty id, one
        // frame a call.
        garlador.captureFrame(view);
        SdkTests.await(() -> garlador.getNumberOfFrames("") == 1);
        garlador.captureFrame(view);
        SdkTests.await(() -> garlador.getNumberOfFrames("") == 2);

        garlador.startRecording(view, new RecordingConfig().id("paused").frameRate(20).maxFrames(100));
        SdkTests.await(() -> garlador.getNumberOfFrames("paused") >= 2);
        // Pausing writes the saved state but without dateFinished.
        garlador.pauseRecording();
        SdkTests.await(() -> state("paused") != null);
        int frames = garlador.getNumberOfFrames("paused");
        // About 300 ms pass over ten turns; at 20 frames a second a running timer would add
        // several frames.
        for (int i = 0; i < 10; i++) {
            SdkTests.await(() -> true);
            Thread.sleep(30);
        }
        assertEquals(frames, garlador.getNumberOfFrames("paused"));
        assertFalse(state("paused").has("dateFinished"));
        // Starting again with the same id resumes the paused recording, so its count grows past
        // the paused value.
        garlador.startRecording(view, new RecordingConfig().id("paused").frameRate(20).maxFrames(100));
        SdkTests.await(() -> garlador.getNumberOfFrames("paused") > frames);
    }

    @Test
    public void deletedAndCompletedRecordingsGoUnlessKept() throws Exception {
        Garlador garlador = sdk.start(new GarladorConfig());
        View view = coloredView(Color.GREEN);
        garlador.startRecording(view, new RecordingConfig().id("first").frameRate(20).maxFrames(2));
        SdkTests.await(() -> garlador.getNumberOfFrames("first") == 2);
        garlador.stopRecording();
        SdkTests.await(() -> finished("first"));
        // With keep on, the next recording leaves the finished first one on disk.
        garlador.setKeepCompletedRecordings(true);
        garlador.startRecording(view, new RecordingConfig().id("second").frameRate(20).maxFrames(2));
        SdkTests.await(() -> garlador.getNumberOfFrames("second") == 2);
        assertTrue(recordingDir("first").exists());
        garlador.stopRecording();
        SdkTests.await(() -> finished("second"));
        garlador.setKeepCompletedRecordings(false);
        garlador.startRecording(view, new RecordingConfig().id("third").frameRate(20).maxFrames(2));
        // With keep off, starting a new recording removes both completed recordings.
        SdkTests.await(() -> !recordingDir("first").exists() && !recordingDir("second").exists());
        SdkTests.await(() -> garlador.getNumberOfFrames("third") == 2);
        // deleteRecording removes the folder, and the id then reports -1 frames.
        garlador.deleteRecording("third");
        SdkTests.await(() -> !recordingDir("third").exists());
        assertEquals(-1, garlador.getNumberOfFrames("third"));
    }
}
