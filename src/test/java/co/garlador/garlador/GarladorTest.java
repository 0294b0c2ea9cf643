/*
 * Starting the SDK, its event queue, debug reports and deep links.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import apistandin.ApiServer;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Exercises SDK start-up and what reaches the test API server. It covers one instance per process
 * with a malformed key refused, and analytics events held in batches while session events go out
 * at once. It also covers a spool file for batches the server cannot take, debug reports accepted
 * only after start, date parsing on parallel threads, and deep links that arrive before start and
 * reach the listener after it. GameActivity starts the SDK from onCreate and can block there as a
 * loading game would; eventNames lists what the server has received.
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorTest {
    @Rule
    public SdkTests sdk = new SdkTests();

    /** The app's listener; records the links clicked. */
    static class Listener implements EventListener {
        /**
         * Each callback appends to its own list, so tests poll list sizes to wait for delivery;
         * the three share outcomes go into one list as strings, in arrival order.
         */
        final List<LinkClickedEvent> clicks = new ArrayList<>();
        final List<ReceivedShareOpenedEvent> received = new ArrayList<>();
        final List<SentShareOpenedEvent> sent = new ArrayList<>();
        final List<String> outcomes = new ArrayList<>();
        @Override public void linkClicked(LinkClickedEvent event) { clicks.add(event); }
        @Override public void receivedShareOpened(ReceivedShareOpenedEvent event) { received.add(event); }
        @Override public void sentShareOpened(SentShareOpenedEvent event) { sent.add(event); }
        @Override public void shareCompleted() { outcomes.add("completed"); }
        @Override public void shareDismissed() { outcomes.add("dismissed"); }
        @Override public void sharePossiblyCompleted() { outcomes.add("possibly completed"); }
    }

    /** A game's activity: starts the SDK in its onCreate, where a game may then be busy loading. */
    public static class GameActivity extends Activity {
        /**
         * Static because Robolectric constructs the activity itself; each test sets it before
         * building the activity.
         */
        static SdkTests sdk;
        static boolean busyUntilFirstBatchAnswered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The API URL points the SDK at the test server, so its requests can be inspected
            // there.
            Garlador.start(this, SdkTests.appKey("cats-test"), new GarladorConfig().apiUrl(sdk.server.url()));
            try {
                // When the flag is set, onCreate blocks the main thread until the server has the
                // first event batch, then half a second more, so the batch's reply arrives while
                // start-up is still inside onCreate.
                while (busyUntilFirstBatchAnswered && sdk.server.events.isEmpty()) {
                    Thread.sleep(20);
                }
                Thread.sleep(busyUntilFirstBatchAnswered ? 500 : 0);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // Iterates over a copy, so a concurrent append to the server's list does not disturb the
        // loop.
        for (JsonObject event : new ArrayList<>(sdk.server.events)) {
            names.add(event.get("name").getAsString());
        }
        return names;
    }

    @Test
    public void callerStartsOneInstanceAndAMalformedKeyIsRefused() {
        // With no instance yet, a malformed key yields null instead of an SDK.
        assertNull(Garlador.start(RuntimeEnvironment.getApplication(), "bm90IGEga2V5"));
        Garlador garlador = sdk.start(new GarladorConfig());
        assertNotNull(garlador);
        assertSame(garlador, Garlador.getInstance());
        // Once an instance exists, start returns it unchanged even with the malformed key.
        assertSame(garlador, Garlador.start(RuntimeEnvironment.getApplication(), "bm90IGEga2V5"));
        // The share base URL is built from the app key's name, while the API client uses the
        // configured server URL.
        assertEquals("https://mgcl.co/cats-test", garlador.baseUrl.toString());
        assertEquals(sdk.server.url(), DependencyManager.getInstance().getApiClient().baseUrl);
    }

    @Test
    public void sessionEventsAreFlushedToTheApiAndOtherEventsInBatches() throws Exception {
        Garlador garlador = sdk.start(new GarladorConfig());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // session-started goes out as soon as an activity resumes, without waiting for a full
        // batch.
        SdkTests.await(() -> eventNames().contains("session-started"));
        // After 300 ms the server still has one event, so these nine level-ups are held in the
        // queue.
        for (int i = 0; i < 9; i++) {
            garlador.eventQueue.enqueue(new AnalyticsEvent("level-up", "s"));
        }
        Thread.sleep(300);
        assertEquals(1, eventNames().size());
        // The tenth queued event sends the batch: 1 session event plus 10 level-ups makes the 11
        // awaited.
        garlador.eventQueue.enqueue(new AnalyticsEvent("level-up", "s"));
        SdkTests.await(() -> eventNames().size() == 11);
        // Stopping the activity ends the session; session-ended lands at index 11, after the ten
        // level-ups, with the same sessionId as session-started.
        activity.pause().stop();
        SdkTests.await(() -> eventNames().contains("session-ended"));
        List<JsonObject> events = sdk.server.events;
        assertEquals(events.get(0).get("sessionId"), events.get(11).get("sessionId"));
        assertEquals("1.0", events.get(0).get("appVersion").getAsString());
    }

    @Test
    public void theStartSyncStaysDueWhenTheFirstBatchIsAnsweredBeforeIt() throws Exception {
        GameActivity.sdk = sdk;
        GameActivity.busyUntilFirstBatchAnswered = true;
        // The first batch's answer asks for a sync in five minutes while the start sync waits.
        Robolectric.buildActivity(GameActivity.class).setup();
        // Only the start sync's request is awaited, so the test fails if the later sync time from
        // the batch reply displaced it.
        SdkTests.await(() -> sdk.server.requests.contains("GET /apps/cats-test/share-behaviors/android"));
    }

    @Test
    public void startedFromOnCreateTheSessionEndsWhenTheActivityStops() throws Exception {
        GameActivity.sdk = sdk;
        GameActivity.busyUntilFirstBatchAnswered = false;
        // With no blocking in onCreate, pause and stop follow setup at once.
        Robolectric.buildActivity(GameActivity.class).setup().pause().stop();
        SdkTests.await(() -> eventNames().contains("session-ended"));
        // Exactly these two events, in this order: nothing else is sent for a session with no game
        // events.
        assertEquals(List.of("session-started", "session-ended"), eventNames());
    }

    @Test
    public void aBatchThatCannotBeSentIsSpooledAndSentLater() throws Exception {
        // The port is kept so a new server can answer at the same URL the SDK was given.
        int port = Uri.parse(sdk.server.url()).getPort();
        // The server is down before start, so the first batch cannot be delivered.
        sdk.server.stop();
        Garlador garlador = sdk.start(new GarladorConfig());
        Robolectric.buildActivity(Activity.class).setup();
        File spool = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Garlador/event-queue.json");
        // The undeliverable batch is spooled to Garlador/event-queue.json; session-started in its
        // text shows it was written.
        SdkTests.await(() -> spool.exists() && new String(java.nio.file.Files.readAllBytes(spool.toPath())).contains("session-started"));
        sdk.server = new ApiServer(port);
        // A flush with the server back sends the spooled batch, and the spool file is then
        // deleted.
        garlador.eventQueue.flushAsync();
        SdkTests.await(() -> eventNames().contains("session-started"));
        assertFalse(spool.exists());
    }

    @Test
    public void debugReportGoesToTheApiOnceStarted() throws Exception {
        // Submitted before start, this report is dropped: the server ends up holding only the
        // report sent after start.
        Garlador.submitDebugData("too early");
        Garlador.setDebug(true);
        sdk.start(new GarladorConfig());
        Garlador.submitDebugData("player@example.com");
        SdkTests.await(() -> !sdk.server.issues.isEmpty());
        JsonObject report = sdk.server.issues.get(0);
        assertEquals(1, sdk.server.issues.size());
        assertEquals("player@example.com", report.get("text").getAsString());
        // The report's data carries device details such as cpuFlags alongside the text.
        assertTrue(report.getAsJsonObject("data").has("cpuFlags"));
    }

    @Test
    public void datesReadBackOnAnyThreadAndANullDateReadsAsNull() throws Exception {
        sdk.start(new GarladorConfig());
        // A JSON null createdAt must parse as a null date, not an error.
        NotificationEvent opened = DependencyManager.getInstance().getGson().fromJson(
                "{\"type\":\"sent-share-opened\",\"userId\":\"u1\",\"createdAt\":null}", NotificationEvent.class);
        assertNull(((SentShareOpenedEvent) opened).getCreatedAt());

        // Two threads parse dates without a numeric offset at once, each with its own instance.
        String[] stamps = {"2024-01-02T03:04:05.006Z", "2031-11-12T13:14:15.016Z"};
        // Epoch milliseconds for the two stamps; the Z suffix makes them UTC.
        long[] expected = {1704164645006L, 1952255655016L};
        List<String> wrong = java.util.Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            final int first = t;
            threads.add(new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    // The threads start on opposite stamps and alternate, so they parse different
                    // strings at the same time; any mismatch or exception is collected.
                    int k = (first + i) % 2;
                    Date date = null;
                    try {
                        // A null result and a thrown exception are both counted as wrong readings
                        // by the checks that follow.
                        date = Iso8601DateFormat.threadInstance().parse(stamps[k], new java.text.ParsePosition(0));
                    } catch (RuntimeException e) {
                        wrong.add(e.toString());
                    }
                    if (date == null || date.getTime() != expected[k]) {
                        wrong.add(stamps[k] + " read as " + date);
                    }
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        // The failure message lists every wrong reading.
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    @Test
    public void deepLinkIsParkedBeforeStartAndClickedAfter() throws Exception {
        // Before start the link is refused, yet it is parked and delivered once the SDK starts
        // with a listener.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://mgcl.co/cats-test/level/2?_m=AbCdEfGh12")));
        Listener listener = new Listener();
        sdk.start(new GarladorConfig().eventListener(listener));
        SdkTests.await(() -> listener.clicks.size() == 1);
        // The listener gets the path only; host and the _m parameter are dropped, leaving
        // /level/2.
        assertEquals("/level/2", listener.clicks.get(0).getUrl().toString());
        // The _m value is split: here its first eight characters give the user id and the last two
        // the share id.
        assertEquals("AbCdEfGh", listener.clicks.get(0).getReferralCode().getUserId());
        assertEquals("12", listener.clicks.get(0).getReferralCode().getShareId());
        // A link on another host is refused even after start.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://elsewhere.example/level/2?_m=AbCdEfGh12")));
        assertTrue(Garlador.handleDeepLink(Uri.parse("cats://gift?_m=ZyXwVuTs99")));
        SdkTests.await(() -> listener.clicks.size() == 2);
        // Each click is also sent as an event; the second one's payload keeps the full link, query
        // included, unlike the listener's path.
        SdkTests.await(() -> eventNames().size() == 2);
        assertEquals("cats://gift?_m=ZyXwVuTs99", sdk.server.events.get(1).getAsJsonObject("payload").get("url").getAsString());
    }
}
