/*
 * Encoding for shares: a GIF of a recording, a PNG of a single frame, the fallback image when no
 * encoder can work, and the preview of a recording.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import apistandin.ApiServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Records a small colored view through the SDK and checks what a share produces. A four-frame
 * recording is uploaded to the test API server as a GIF whose frame delays and last-frame overlay
 * are read back with ImageIO. A screenshot becomes a PNG offered through a chooser intent. A
 * recording whose frame files are gone falls back to an asset image. A recording also yields
 * preview data and a playable GifImageView. The record and uploadedMedia helpers are shared, and
 * startedShare checks that ShareActivity was launched.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    @Rule
    public SdkTests sdk = new SdkTests();

    /**
     * Starts the SDK, records a red 64x48 view at 20 frames a second until the count is exactly
     * frames, then stops. The id, rate and frame limit are set on top of whatever the caller put
     * in config, such as an overlay or last-frame delay.
     */
    private Garlador record(String id, int frames, RecordingConfig config) throws Exception {
        Garlador garlador = sdk.start(new GarladorConfig());
        garlador.startRecording(RecordingTest.coloredView(Color.RED), config.id(id).frameRate(20).maxFrames(frames));
        SdkTests.await(() -> garlador.getNumberOfFrames(id) == frames);
        garlador.stopRecording();
        return garlador;
    }

    /**
     * Polls until the server holds a share with at least one media entry, then returns the first
     * entry of the first stored share.
     */
    private byte[] uploadedMedia() throws Exception {
        SdkTests.await(() -> !sdk.server.shares().isEmpty() && !sdk.server.shares().get(0).media.isEmpty());
        ApiServer.StoredShare share = sdk.server.shares().get(0);
        return share.media.values().iterator().next();
    }

    @Test
    public void multiFrameRecordingBecomesAGifWithItsDelaysAndOverlay() throws Exception {
        Garlador garlador = record("gif", 4, new RecordingConfig().lastFrameDelay(700).lastFrameOverlayAsset("sharing/sharing.png"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador.share(activity, new ShareConfig().recordingId("gif"));
        byte[] gif = uploadedMedia();
        // A GIF starts with a six-byte ASCII signature, so this tells a GIF from a PNG before any
        // decoding.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif));
        reader.setInput(in);
        // getNumImages(true) scans the whole stream; four images means the overlay is drawn into
        // the last frame rather than added as a fifth.
        assertEquals(4, reader.getNumImages(true));
        List<Integer> delays = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The GIF graphic control extension stores delayTime in hundredths of a second, which
            // is why the last frame's 700 ms delay is expected to read as 70.
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            delays.add(Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime")));
        }
        // Frames 0 and 2 share one positive delay, so every frame but the last plays at the
        // regular rate.
        assertEquals(delays.toString(), delays.get(0), delays.get(2));
        assertTrue(delays.toString(), delays.get(0) > 0);
        assertEquals(70, (int) delays.get(3));
        BufferedImage first = reader.read(0);
        BufferedImage last = reader.read(3);
        // The GIF keeps the view's 64-pixel layout width.
        assertEquals(64, first.getWidth());
        // The view's red, at the palette's 5 bits a channel.
        assertEquals(0xfff80000, first.getRGB(1, 1));
        // The overlay, a disc, covers the centre of the last frame only.
        assertEquals(first.getRGB(1, 1), first.getRGB(32, 24));
        // A corner pixel is the same in the first and last frames, so the overlay leaves the edges
        // untouched.
        assertEquals(first.getRGB(1, 1), last.getRGB(1, 1));
        // (32, 24) is the centre of a 64x48 frame: equal to the corner in frame 0 but different in
        // frame 3, where the overlay disc lies.
        assertNotEquals(first.getRGB(32, 24), last.getRGB(32, 24));
        // A share also launches ShareActivity; startedShare consumes that launch and fails if it
        // is some other activity.
        startedShare();
    }

    @Test
    public void singleFrameBecomesAPngThatTheTargetsAreOffered() throws Exception {
        // A share target is added before the SDK starts, so the chooser has a target to offer.
        SharingTest.addTarget("com.example.mail", "com.example.mail.Compose");
        Garlador garlador = sdk.start(new GarladorConfig());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador.shareScreenshot(activity, RecordingTest.coloredView(Color.BLUE));
        // The started ShareActivity carries the chooser intent in EXTRA_SHARE_INTENT; its inner
        // EXTRA_INTENT holds the stream Uri of the offered file.
        Intent chooser = startedShare().getParcelableExtra("EXTRA_SHARE_INTENT");
        Uri offered = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The offered Uri path starts with /garlador and the rest maps under the app's Garlador
        // files folder; a path of /garlador/x.png would give filesDir/Garlador/x.png.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Garlador" + offered.getPath().substring("/garlador".length()));
        assertTrue(String.valueOf(offered), png.getName().endsWith(".png") && png.exists());
        byte[] uploaded = uploadedMedia();
        // The uploaded bytes must decode as a bitmap at the view's 64-pixel width, blue
        // throughout.
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(64, image.getWidth());
        assertEquals(Color.BLUE, image.getPixel(10, 10));
    }

    @Test
    public void fallbackImageIsUsedWhenNoEncoderCanWork() throws Exception {
        // The wait for the finished state comes before the deletes, so the recording is complete
        // on disk before its frames go.
        Garlador garlador = record("broken", 3, new RecordingConfig());
        SdkTests.await(() -> RecordingTest.finished("broken"));
        for (File frame : RecordingTest.recordingDir("broken").listFiles()) {
            // Only numerically named files are frames; recordingState.json and other files stay,
            // so the recording still loads but has nothing to encode.
            if (frame.getName().matches("\\d+")) {
                assertTrue(frame.delete());
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador.share(activity, new ShareConfig().recordingId("broken").fallbackImageAsset("sharing/sharing.png"));
        // The fallback image is written to Garlador/fallback; a decoded width of 96 shows it is
        // the asset and not a frame of the 64-wide view.
        File fallback = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Garlador/fallback");
        SdkTests.await(fallback::exists);
        assertEquals(96, android.graphics.BitmapFactory.decodeFile(fallback.getPath()).getWidth());
    }

    @Test
    public void previewPlaysTheRecordedFrames() throws Exception {
        Garlador garlador = record("preview", 3, new RecordingConfig());
        // An unknown id gives null preview data rather than an exception.
        assertNull(garlador.getPreviewDataForRecording("nothing"));
        assertEquals(3, garlador.getPreviewDataForRecording("preview").frames.size());
        // The preview view holds the same three frames as the preview data.
        GifImageView preview = garlador.renderPreviewOfGif("preview");
        assertEquals(3, preview.getNumberOfFrames());
        preview.start();
        // Playback starts asynchronously, so the first drawable appears only after a wait.
        SdkTests.await(() -> preview.getDrawable() != null);
        assertEquals(64, preview.getDrawable().getIntrinsicWidth());
        assertEquals(-1, preview.startTime.get());
        // stop ends playback and destroy releases the view.
        preview.stop();
        preview.destroy();
    }

    /**
     * Peeking while waiting leaves the started intent in place; getNextStartedActivity then
     * consumes it, so a later call sees only a later launch.
     */
    static android.content.Intent startedShare() throws Exception {
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        SdkTests.await(() -> app.peekNextStartedActivity() != null);
        android.content.Intent started = app.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
