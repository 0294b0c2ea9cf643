/*
 * The README's SDK example: a caller starts the SDK against the local API stand-in, records a view,
 * shares the recording and reads its shares back; it prints what the API stand-in received.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.graphics.Color;

import apistandin.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives this test its own application and app directories, which is why the rule below
 * has to reset the SDK's static state first.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Before the test the rule clears the SDK's static state and starts a local API server on a
     * free port; afterwards it stops that server.
     */
    @Rule
    public SdkTests sdk = new SdkTests();

    @Test
    public void example() throws Exception {
        // The config names no API URL, so SdkTests.start fills in the local server's URL.
        Garlador garlador = sdk.start(new GarladorConfig());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== started against the API stand-in at " + sdk.server.url());
        garlador.startRecording(RecordingTest.coloredView(Color.MAGENTA), new RecordingConfig().id("example").frameRate(10).maxFrames(8));
        // Frames are captured asynchronously, so await advances the main looper until the eighth
        // frame (the maxFrames limit) is counted.
        SdkTests.await(() -> garlador.getNumberOfFrames("example") == 8);
        garlador.stopRecording();
        System.out.println("== recorded " + garlador.getNumberOfFrames("example") + " frames; sharing");
        garlador.share(activity, new ShareConfig().recordingId("example").message("Watch this!"));
        // The share can reach the server before its media does, so the wait covers both.
        SdkTests.await(() -> !sdk.server.shares().isEmpty() && !sdk.server.shares().get(0).media.isEmpty());
        for (ApiServer.StoredShare share : sdk.server.shares()) {
            byte[] media = share.media.values().iterator().next();
            // Reads the first six bytes of the first uploaded file as ASCII, so that file must
            // hold at least six bytes.
            System.out.println("== share " + share.id + " with " + media.length + " bytes of " + new String(media, 0, 6, "US-ASCII"));
        }
        // The device's own list of shares fills in asynchronously, so the count is polled.
        SdkTests.await(() -> garlador.getShares(null).size() == 1);
        System.out.println("== events received: " + sdk.server.events.size() + ", shares stored on the device: " + garlador.getShares(null).size());
    }
}
