/*
 * Sharing through the chooser, share results, the shares list, referrals between devices and
 * shares made while the API cannot be reached.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;

import apistandin.ApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test gets a new application, so package-manager targets and registered receivers start out
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Resets the SDK's static state and runs a fresh local API server for every test.
     */
    @Rule
    public SdkTests sdk = new SdkTests();

    /**
     * Collects the SDK's callbacks in lists (outcomes, sent, received, clicks) that the tests poll
     * with await.
     */
    private final GarladorTest.Listener listener = new GarladorTest.Listener();
    private Activity activity;

    /**
     * The SDK is started before the activity exists; every share call below needs that activity as
     * its caller.
     */
    private Garlador start() {
        Garlador garlador = sdk.start(new GarladorConfig().eventListener(listener));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return garlador;
    }

    static ComponentName addTarget(String packageName, String activityName) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Gathers the chooser's main target and each of its initial intents into a set, so neither
     * order nor duplicates matter to the assertions.
     */
    private static Set<ComponentName> targets(Intent chooser) {
        Set<ComponentName> targets = new HashSet<>();
        targets.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add(((Intent) initial).getComponent());
        }
        return targets;
    }

    /** ShareActivity runs the chooser and gets its result. */
    private static void finish(Intent shareActivityIntent, int resultCode) {
        // ShareActivity is expected to start the chooser for a result, and that result is then
        // handed straight back to it.
        Activity share = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(chooser, resultCode, null);
        // Clears the record of started activities, so the next look at it sees only activities
        // started afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void shareOpensAChooserOfTheCachedTargets() throws Exception {
        ComponentName mail = addTarget("com.example.mail", "com.example.mail.Compose");
        ComponentName chat = addTarget("com.example.messages", "com.example.messages.Send");
        Garlador garlador = start();
        garlador.startRecording(RecordingTest.coloredView(Color.RED), new RecordingConfig().id("clip").frameRate(20).maxFrames(2));
        SdkTests.await(() -> garlador.getNumberOfFrames("clip") == 2);

        // The escaped space and ampersand in the path and query must survive into the shared link,
        // as the check on EXTRA_TEXT shows.
        garlador.share(activity, new ShareConfig().recordingId("clip").message("Look!").url(Uri.parse("/level/a%20b?gift=a%26b")));
        Intent started = EncodingTest.startedShare();
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Set.of(mail, chat), targets(chooser));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri media = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The GIF is served through the file provider from a directory named by the MD5 hex of the
        // recording id.
        assertTrue(media.toString(), media.toString().startsWith("content://com.zaldelix.cats.garlador_file_provider/garlador/" + MediaFiles.md5Hex("clip") + "/"));
        assertTrue(media.toString().endsWith("/CATS.gif"));
        // The text is the message, a newline, and then the link built from the app id that
        // SdkTests.appKey encodes ("cats-test") plus the given URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Look!\nhttps://mgcl.co/cats-test/level/a%20b?gift=a%26b"));
        // Waits until the server holds the share and its media before giving the chooser its
        // result.
        SdkTests.await(() -> !sdk.server.shares().isEmpty() && !sdk.server.shares().get(0).media.isEmpty());
        finish(started, Activity.RESULT_OK);

        // shareToMail and shareToMessages each offer only the target matching their channel.
        garlador.shareToMail(activity);
        assertEquals(Set.of(mail), targets(EncodingTest.startedShare().getParcelableExtra("EXTRA_SHARE_INTENT")));
        // The mail share was never given a result, so its in-progress mark is cleared by hand
        // before the next share is started.
        SharingManager.resetShareInProgress();
        garlador.shareToMessages(activity);
        assertEquals(Set.of(chat), targets(EncodingTest.startedShare().getParcelableExtra("EXTRA_SHARE_INTENT")));
    }

    @Test
    public void shareResultsReachTheListenerAndTheEventQueue() throws Exception {
        ComponentName mail = addTarget("com.example.mail", "com.example.mail.Compose");
        Garlador garlador = start();
        ShareConfig fallback = new ShareConfig().fallbackImageAsset("sharing/sharing.png");
        // The second share is asked for right after the first one.
        garlador.share(activity, fallback);
        garlador.share(activity, fallback);
        Intent first = EncodingTest.startedShare();
        // With no recording, the app is offered the fallback image, which was written.
        Intent send = ((Intent) first.getParcelableExtra("EXTRA_SHARE_INTENT")).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri offered = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Garlador/" + offered.getLastPathSegment()).exists());
        // Gives a refused second share time to start, so the null check below would catch it if it
        // had.
        Thread.sleep(200);
        assertNull("the cooldown refused the second share", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The three results map in order to three outcomes: RESULT_OK gives "completed", a cancel
        // gives "dismissed", and a cancel after a target was picked gives "possibly completed".
        finish(first, Activity.RESULT_OK);

        garlador.share(activity, fallback);
        finish(EncodingTest.startedShare(), Activity.RESULT_CANCELED);

        garlador.share(activity, fallback);
        Intent third = EncodingTest.startedShare();
        // The chooser reports the chosen app through the intent sender it was given.
        List<String> reported = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported.add(intent.getStringExtra("EXTRA_SHARE_ID"));
            }
        }, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        IntentSender sender = ((Intent) third.getParcelableExtra("EXTRA_SHARE_INTENT")).getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Acts as the chooser reporting the mail component as the chosen app; the receiver below
        // should get the share's id.
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, mail), null, null);
        SdkTests.await(() -> !reported.isEmpty());
        assertEquals(List.of(third.getStringExtra("EXTRA_SHARE_ID")), reported);
        finish(third, Activity.RESULT_CANCELED);

        SdkTests.await(() -> listener.outcomes.size() == 3);
        assertEquals(List.of("completed", "dismissed", "possibly completed"), listener.outcomes);
        // Sends the queued share events to the local server now, instead of waiting for a
        // scheduled flush.
        garlador.eventQueue.flushAsync();
        SdkTests.await(() -> sdk.server.events.stream().anyMatch(e -> e.get("name").getAsString().equals("share-possibly-completed")));
        List<String> names = new ArrayList<>();
        sdk.server.events.forEach(e -> names.add(e.get("name").getAsString()));
        assertTrue(names.toString(), names.containsAll(List.of("share-completed", "share-dismissed", "share-channel-selected")));
        // The possibly-completed event carries the chosen app as "package/class", which comes from
        // the component sent through the intent sender.
        assertEquals("com.example.mail/com.example.mail.Compose", sdk.server.events.stream()
                .filter(e -> e.get("name").getAsString().equals("share-possibly-completed")).findFirst().get()
                .getAsJsonObject("data").get("channel").getAsString());
    }

    @Test
    public void aScreenshotShareLeavesTheCallersConfigsAsTheyWere() throws Exception {
        Garlador garlador = start();
        RecordingConfig recording = new RecordingConfig().id("level").maxFrames(5);
        ShareConfig share = new ShareConfig().recordingId("level");
        // The screenshot share gets the caller's recording and share configs, and they must still
        // hold the id and frame limit the caller set.
        garlador.shareScreenshot(activity, RecordingTest.coloredView(Color.BLUE), recording, share);
        EncodingTest.startedShare();
        assertEquals("level", recording.getRecordingId());
        assertEquals(5, recording.getMaxFrames());
        assertEquals("level", share.getRecordingId());
    }

    @Test
    public void getSharesAnswersAtMost25AndDeleteSharesRemovesThem() throws Exception {
        Garlador garlador = start();
        // Saves 27 shares with share ids s0 to s26 directly through the sharing manager.
        for (int i = 0; i < 27; i++) {
            Share share = new Share(null, null, new ReferralCode("AbCdEfGh", "s" + i));
            share.setSubmitted(true);
            garlador.sharingManager.saveShare(share);
        }
        // Without a filter at most 25 shares are returned; with a filter that accepts everything,
        // 27 minus the deleted s3 gives 26, so that form is not capped.
        assertEquals(25, garlador.getShares(null).size());
        garlador.deleteShares(share -> share.getReferralCode().getShareId().equals("s3"));
        assertEquals(26, garlador.getShares(null, share -> true).size());
        garlador.deleteShares(share -> true);
        assertTrue(garlador.getShares(null).isEmpty());
    }

    @Test
    public void referralsFlowBetweenDevicesThroughTheApi() throws Exception {
        List<String> userIds = new ArrayList<>();
        Garlador garlador = start();
        // Collects the user id that the server assigns to this device.
        garlador.setOnUserIdReceivedListener(userIds::add);
        ShareConfig fallback = new ShareConfig().fallbackImageAsset("sharing/sharing.png").url(Uri.parse("/level/4"));
        garlador.share(activity, fallback);
        finish(EncodingTest.startedShare(), Activity.RESULT_OK);
        SdkTests.await(() -> !userIds.isEmpty() && !sdk.server.shares().isEmpty());
        String userId = userIds.get(0);
        // The id reported to the app is the one the server keeps for the device that made the
        // share.
        assertEquals(sdk.server.userIdOf(sdk.server.shares().get(0).device), userId);

        // The prefix is known now, so the next share's link carries it.
        garlador.share(activity, fallback);
        Intent chooser = EncodingTest.startedShare().getParcelableExtra("EXTRA_SHARE_INTENT");
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link is everything after the first newline, with the message before it.
        String link = text.substring(text.indexOf('\n') + 1);
        // The link now has a _m parameter made of this device's user id and four more characters.
        assertTrue(link, link.matches("https://mgcl\\.co/cats-test/level/4\\?_m=" + userId + ".{4}"));
        SdkTests.await(() -> garlador.getShares(null).size() == 2);

        // Another device opens the link.
        sdk.request("POST", "/events", "device-b", "{\"data\":[{\"name\":\"session-started\",\"sessionId\":\"b1\",\"payload\":{\"url\":\"" + link + "\"}}]}");
        List<Share> updated = new ArrayList<>();
        // The callback form of getShares delivers the shares once the SDK has refreshed them.
        garlador.getShares(updated::addAll);
        SdkTests.await(() -> listener.sent.size() == 1 && updated.size() == 2);
        assertEquals(sdk.server.userIdOf("device-b"), listener.sent.get(0).getReceiverUserId());
        // This is device-b's first session, so the notification is marked as a first session.
        assertTrue(listener.sent.get(0).isFirstSession());
        assertTrue(updated.stream().anyMatch(share -> share.getState() == ShareState.OPENED));

        // This device opens a link to the other device's share.
        String theirs = sdk.request("POST", "/shares", "device-b", "{\"data\":{\"shareId\":\"zz99\",\"url\":\"/promo\",\"data\":{}}}")
                .getAsJsonObject("data").get("id").getAsString();
        // handleDeepLink reports true for a link under this app's domain and path, and delivers
        // the share behind it to the listener.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://mgcl.co/cats-test/promo?_m=" + theirs)));
        SdkTests.await(() -> listener.received.size() == 1);
        assertEquals(sdk.server.userIdOf("device-b"), listener.received.get(0).getSenderUserId());
        assertEquals("/promo", listener.received.get(0).getShare().getUrl().toString());
        // The click carries only the path, without the _m query.
        assertEquals("/promo", listener.clicks.get(0).getUrl().toString());
    }

    @Test
    public void theSoonerSyncAfterACompletedShareAsksForNotificationsWithNothingQueued() throws Exception {
        Garlador garlador = start();
        garlador.share(activity, new ShareConfig().fallbackImageAsset("sharing/sharing.png"));
        finish(EncodingTest.startedShare(), Activity.RESULT_OK);
        SdkTests.await(() -> sdk.server.shares().size() == 1);
        // Empties the event queue, so the sync that follows has no events to send.
        garlador.eventQueue.flushAsync();
        SdkTests.await(() -> sdk.server.events.stream().anyMatch(e -> e.get("name").getAsString().equals("share-completed")));
        // Gives the share time to settle before device-b opens its link.
        Thread.sleep(500);
        sdk.request("POST", "/events", "device-b", "{\"data\":[{\"name\":\"session-started\",\"sessionId\":\"b1\","
                + "\"payload\":{\"url\":\"https://mgcl.co/cats-test/?_m=" + sdk.server.shares().get(0).id + "\"}}]}");
        // Runs the main looper's tasks scheduled up to ten seconds ahead, which lets the earlier
        // sync that a completed share schedules happen.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        SdkTests.await(() -> listener.sent.size() == 1);
    }

    @Test
    public void installReferrerGoesToDeepLinksUnlessItIsOnlyUtm() throws Exception {
        ReferralReceiver receiver = new ReferralReceiver();
        // A referrer made only of utm parameters is not kept as a deep link.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("referrer", "utm_source=store&utm_medium=ad"));
        assertNull(SdkTests.field(Garlador.class, "pendingDeepLink"));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("referrer", "https://mgcl.co/cats-test/gift?_m=AbCdEfGh12"));
        // The link is held statically until the SDK starts, and is then delivered as a click for
        // the path /gift.
        assertNotNull(SdkTests.field(Garlador.class, "pendingDeepLink"));
        start();
        SdkTests.await(() -> listener.clicks.size() == 1);
        assertEquals("/gift", listener.clicks.get(0).getUrl().toString());
    }

    @Test
    public void withNoServerAShareStillOpensTheChooserAndIsSentOnTheNextStart() throws Exception {
        // Keeps the port so the restarted server comes back at the same address.
        int port = Uri.parse(sdk.server.url()).getPort();
        sdk.server.stop();
        Garlador garlador = start();
        garlador.startRecording(RecordingTest.coloredView(Color.RED), new RecordingConfig().id("offline").frameRate(20).maxFrames(2));
        SdkTests.await(() -> garlador.getNumberOfFrames("offline") == 2);
        garlador.share(activity, new ShareConfig().recordingId("offline"));
        assertNotNull(EncodingTest.startedShare().getParcelableExtra("EXTRA_SHARE_INTENT"));
        // The share that failed to upload is kept as one entry in the retry directory.
        File retry = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Garlador-Retry");
        SdkTests.await(() -> retry.list() != null && retry.list().length == 1);

        // Clears in-memory state as a new process would have it, while the retry files stay on
        // disk.
        sdk.restart();
        sdk.server = new ApiServer(port);
        start();
        SdkTests.await(() -> sdk.server.shares().size() == 1 && sdk.server.shares().get(0).media.size() == 1);
        // The uploaded media begins with the GIF89a header, so the recording went up as a GIF.
        assertEquals("GIF89a", new String(sdk.server.shares().get(0).media.values().iterator().next(), 0, 6, "US-ASCII"));
    }
}
