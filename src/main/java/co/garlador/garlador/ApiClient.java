/*
 * Builds and sends the SDK's HTTP calls: share lookups and uploads, media uploads, analytics event
 * batches, debug reports and share-behavior fetches. The constructor sets up one OkHttp client
 * that Hawk-signs every request, adds Accept and User-Agent headers and times DNS and network
 * work. It also makes a second client with the same setup plus a 2 MiB disk cache. Entry points
 * build the URL and payload on the calling thread, then post a task object to a private handler so
 * the network work runs there. Results return through the listener fields, the referral listener
 * and the sync scheduler; each is set by a setter and stays null until then.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ApiClient implements DebugSink {

    /**
     * Used both as the Accept header value and as the content type of every JSON body posted by
     * this class.
     */
    private final static MediaType jsonMediaType = MediaType.parse("application/vnd.garlador.v2+json");
    /**
     * Gson Type token of the payload maps, passed to toJson when serializing the event and share
     * payloads.
     */
    private final static Type payloadType = new MapTypeToken().getType();

    /**
     * Read without locking by notifyUpload and onEventsSent; volatile so that a scheduler set on
     * one thread is seen by the handler thread.
     */
    volatile SyncScheduler syncScheduler;

    final Gson gson = DependencyManager.getInstance().getGson();

    /**
     * Every request task is posted here through postOnMain, so the tasks run one after another on
     * this handler rather than on the caller's thread.
     */
    private final Handler handler = MediaFiles.createHandler("APIClient");
    private final String appIdentifier;
    final String baseUrl;
    private ShareListener shareListener;
    final OkHttpClient client;
    final OkHttpClient cacheClient;
    private ReferralListener referralListener;
    /**
     * When null, fetchFromCache still parses the cached body but delivers nothing and only reports
     * whether it is stale.
     */
    @Nullable
    CacheListener cacheListener;
    private EventRequeueHandler requeueHandler;
    UploadListener uploadListener;

    /**
     * Wall-clock ms of the last accepted debug submission; the starting value of 0 lets the first
     * submission through.
     */
    private long lastDebugSubmit = 0;

    /**
     * Sends each opened-share event to the matching referral listener callback and ignores every
     * other event type. A null or empty list does nothing, but a non-empty list needs
     * setReferralListener to have been called first.
     */
    final void handleShareOpened(@Nullable List<NotificationEvent> events) {
        if (events == null || events.isEmpty()) return;

        for (NotificationEvent n : events) {
            if (n instanceof SentShareOpenedEvent) {
                referralListener.onSentShareOpened((SentShareOpenedEvent) n);
            } else if (n instanceof ReceivedShareOpenedEvent) {
                referralListener.onReceivedShareOpened((ReceivedShareOpenedEvent) n);
            }
        }
    }

    /**
     * Reads the cached response for the given url and passes it to the cache listener
     *
     * @return true if it should be refreshed, false if the cached data is fresh
     */
    boolean fetchFromCache(String url) {
        // FORCE_CACHE never touches the network; when nothing is cached, OkHttp answers with an
        // unsuccessful 504, which the next check reports as "none".
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url)
                .build();

        Response response = null;
        try {
            response = this.cacheClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                DebugLog.addStringAttributeStatic("cached", "none");
                return true;
            }

            // OkHttp gives -1 when the cached response has no max-age, which becomes -1000 ms
            // here, so such an entry always counts as stale.
            int maxAge = response.cacheControl().maxAgeSeconds() * 1000;
            long now = System.currentTimeMillis();

            DebugLog.addIntAttributeStatic("maxAge", maxAge / 1000);
            DebugLog.addLongAttributeStatic("age", (now - response.receivedResponseAtMillis()) / 1000);

            // Example: received at 1,000,000 ms with max-age 60 gives maxAge 60,000, so the entry
            // is fresh up to 1,060,000 ms and stale after that.
            boolean isStale = now > response.receivedResponseAtMillis() + maxAge;
            ResponseBody body = response.body();
            ShareSettingsResponse cachedShares = null;
            try {
                cachedShares = this.gson.fromJson(
                        body.charStream(),
                        ShareSettingsResponse.class);
            } catch (JsonParseException e) {
                DebugLog.logThrowableStatic(e);
                // An unparsable body is still consumed, but it forces a refresh so the network
                // copy can replace it.
                isStale = true;
            }

            // Without parsed data or a listener there is nothing to deliver, so only the freshness
            // result goes back.
            if (cachedShares == null || this.cacheListener == null) {
                return isStale;
            }

            DebugLog.addStringAttributeStatic("cached", isStale ? "stale" : "fresh");
            // Stale shares are delivered too, so the listener has something to show while the
            // caller starts the network refresh.
            this.cacheListener.setShareBehaviors(cachedShares.dataList);
            return isStale;

        } catch (IOException e) {
            DebugLog.logThrowableStatic(e);
            return true;
        } finally {
            // Runs on every return path, including the early ones, so the cached response is
            // always released.
            MediaFiles.closeQuietly(response);
        }
    }

    public ApiClient(
            @NonNull AppConfig appConfig,
            DeviceId deviceId,
            String baseUrl,
            @NonNull String packageName,
            @NonNull String versionName,
            @Nullable String userAgent,
            @Nullable String sdkName,
            @NonNull File cacheDir) {
        this.appIdentifier = appConfig.getAppIdentifier();
        // The server public key is passed as the Hawk key id, and the device id becomes the ext
        // value included in every signature.
        HawkInterceptorBuilder signerBuilder = new HawkInterceptorBuilder(appConfig.getServerPublicKey(), appConfig.getSecretKey())
                .withExtra(deviceId.getDeviceId());

        // Media uploads are signed without hashing their content
        for (MediaFileType mediaType : MediaFileType.values()) {
            signerBuilder.addUnhashedContentType(mediaType.mimeType);
        }

        // Example: packageName "A", versionName "2.1", SDK 30, model "X1", userAgent "L", sdkName
        // "3" gives the fixed SDK token followed by " A/2.1 Android/30 (X1) L/3". sdkName is
        // ignored when userAgent is null.
        StringBuilder userAgentHeader = new StringBuilder();
        userAgentHeader.append("Garlador/").append("5.0.4");
        userAgentHeader.append(" ").append(packageName).append("/").append(versionName);
        userAgentHeader.append(" Android/").append(Build.VERSION.SDK_INT);
        userAgentHeader.append(" (").append(Build.MODEL).append(")");
        if (userAgent != null) {
            userAgentHeader.append(" ").append(userAgent);
            if (sdkName != null) {
                userAgentHeader.append("/").append(sdkName);
            }
        }

        RequestParams requestParams = new ParamsBuilder()
                .put("Accept", ApiClient.jsonMediaType.toString())
                .put("User-Agent", userAgentHeader.toString())
                .getParams();

        TimingDns dns = new TimingDns();
        // Application interceptors run in the order they are added, so signing happens before the
        // Accept and User-Agent headers are added. Those headers are not part of the Hawk
        // normalized string. The network interceptor and the DNS share one TimingDns so their
        // timings can be paired.
        this.client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new TimingInterceptor(dns))
                .addInterceptor(signerBuilder.build())
                .addInterceptor(requestParams)
                .dns(dns)
                .build();

        final int cacheSize = 2 * 1024 * 1024; // 2 MiB
        Cache cache = new Cache(cacheDir, cacheSize);
        // newBuilder keeps the signer, headers, DNS and timing of client; only this copy reads and
        // writes the disk cache.
        this.cacheClient = this.client.newBuilder()
                .cache(cache)
                .build();

        this.baseUrl = baseUrl;
    }

    void fetchShareBehaviors() {
        DebugLog.startMediumPriorityAction("get-share-behaviors");
        try {
            String url =
                    this.baseUrl + "/apps/" +
                            this.appIdentifier +
                            "/share-behaviors/android";

            // The cache read runs synchronously on the caller's thread and may hand cached shares
            // to the listener before any network call is made.
            boolean shouldRefresh = this.fetchFromCache(url);
            if (!shouldRefresh) return;

            long started = System.nanoTime();
            // The network fetch runs later on the handler thread; the start time is captured here
            // so its timing includes the time spent queued.
            this.postOnMain(new ConfigFetcher(this, started, url));
        } finally {
            // Closes the action opened above on every path, including the early return when the
            // cache is fresh.
            DebugLog.finishAction();
        }
    }

    void setReferralListener(ReferralListener referralListener) {
        this.referralListener = referralListener;
    }

    void postOnMain(Runnable runnable) {
        this.handler.post(runnable);
    }

    /**
     * After an upload, a sync is requested right away, in addition to notifying the upload
     * listener.
     */
    void notifyUpload(File gifFile, Share share) {
        if (this.uploadListener != null) {
            this.uploadListener.onMediaFileReady(gifFile, share);
        }

        if (this.syncScheduler != null) {
            this.syncScheduler.requestSync();
        }
    }

    void notifyShare(Share share) {
        if (this.shareListener != null) {
            this.shareListener.onShareListUpdated(Collections.singletonList(share));
        }
    }

    void notifyShares(List<Share> shares) {
        if (this.shareListener != null) {
            this.shareListener.onSharesChanged(shares);
        }
    }

    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    void onEventsSent(List<AnalyticsEvent> events) {
        // Example: a batch with no "best" share schedules a sync in 300,000 ms. If any event has
        // options.best set, the delay is 10,000 ms instead.
        if (this.syncScheduler != null) {
            // Events sent with a "best" share are synced sooner.
            long elapsed = 1000 * 60 * 5; // 5min
            for (AnalyticsEvent event : events) {
                if (event.options.best != null) {
                    elapsed = 1000 * 10;
                    break;
                }
            }
            this.syncScheduler.scheduleIn(elapsed);
        }
    }

    /**
     * Posts a request to update a batch of shares, looked up by the referral codes of the shares
     * with a known user id. The given {@link Garlador.ShareCallback} is handed to the request.
     */
    void updateShares(@NonNull List<Share> shares, @NonNull Garlador.ShareCallback shareUpdateCallback) {
        if (shares.isEmpty()) {
            DebugLog.logLine("No shares given for update, ignoring");
            return;
        }

        // Referral code strings are queued in the same order as the input shares; shares whose
        // code is not known are left out.
        Queue<String> userIds = new ArrayDeque<String>();
        for (Share r : shares) {
            // Only shares with a known user id can be looked up.
            if (r.getReferralCode().isValid()) {
                userIds.add(r.getReferralCode().toString());
            }

            // Mark shares as not submitted.
            r.setSubmitted(false);
        }

        // The update needs at least one share with a known user id.
        if (userIds.isEmpty()) {
            DebugLog.logLine("No shares with userId known, skipping update");
            return;
        }

        long started = System.nanoTime();
        // A callback handler is stored in AppCallback.callbackHandler before the task is
        // posted, so it is in place before the task can run.
        AppCallback.callbackHandler.set(MediaFiles.createCallbackHandler("share"));
        this.postOnMain(new ShareFetchTask(this, started, userIds, shareUpdateCallback));
    }

    void uploadShare(Share share) {
        if (share == null) {
            DebugLog.warnFormat("Error: Attempted to upload share, but was null");
            return;
        }
        // The share is wrapped under a "data" key to form the request body.
        Map<String, Object> payload = new HashMap<>();
        payload.put("data", share);
        String json = this.gson.toJson(payload, payloadType);
        Request request = new Request.Builder()
                .url(this.baseUrl + "/shares")
                .post(RequestBody.create(jsonMediaType, json))
                .build();
        long started = System.nanoTime();
        this.postOnMain(new ShareUploadTask(this, started, request, share));
    }

    void handleReferralCode(ShareResponse shareResponse) {
        String referralCode = shareResponse.getId();
        if (referralCode != null && this.referralListener != null) {
            // Only the first 8 characters of the returned id are stored as the referral link; the
            // full id is only logged.
            final String referralCodeFirst8 = referralCode.substring(0, 8);
            this.referralListener.saveReferralLink(referralCodeFirst8);
            DebugLog.debugFormat("Got referral code through share upload: %s", referralCode);
        }
    }

    void handleShareResponse(ShareLinkResponse response) {
        // Without a referral listener, the opened events, the referral code and all debug actions
        // and data in the response are skipped.
        if (this.referralListener == null) return;
        this.handleShareOpened(response.events);
        final String hash = response.referralCode;
        if (hash != null) {
            this.referralListener.saveReferralLink(hash);
        }
        DebugLog.applyInstrumentationRate(response.actions);
        DebugLog.logLines(response.debugData);
        DebugLog.submitDebugDataIfRequested(response.debugSubmission);
    }

    void uploadMedia(Context context, MediaFileType mediaType, File mediaFile, Share share) {
        if (mediaFile == null || share == null) {
            DebugLog.warnFormat("Error: Attempted GIF upload, but file or share object was null");
            return;
        }

        // The upload task gets a copy of the media file, not the caller's file; if copying fails,
        // nothing is posted.
        File mediaTempFile = MediaFiles.copyGifToUpload(context, mediaFile);
        if (mediaTempFile == null) {
            DebugLog.logLine("Failed to copy media for upload, aborting");
            return;
        }
        long started = System.nanoTime();
        this.postOnMain(new MediaUpload(this, started, share, mediaType, mediaTempFile));
    }

    void setSyncScheduler(SyncScheduler syncScheduler) {
        this.syncScheduler = syncScheduler;
    }

    void setRequeueHandler(EventRequeueHandler requeueHandler) {
        this.requeueHandler = requeueHandler;
    }

    /**
     * Hands a batch that could not be sent back to the event queue.
     */
    void requeue(List<AnalyticsEvent> events) {
        this.requeueHandler.requeue(events);
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    void sendEvents(List<AnalyticsEvent> events, boolean includeNotifications) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("data", events);

        Map<String, Object> metrics = DebugLog.getDebugReport();
        if (metrics != null) {
            payload.put("metrics", metrics);
        }

        String json = this.gson.toJson(payload, payloadType);

        Uri.Builder uriBuilder = Uri.parse(this.baseUrl).buildUpon();
        uriBuilder.path("events");
        // The parameter is sent only to turn notifications off; when they are wanted, the query is
        // left empty.
        if (!includeNotifications) {
            uriBuilder.appendQueryParameter("includeNotifications", "false");
        }
        Request request = new Request.Builder()
                .url(uriBuilder.toString())
                .post(RequestBody.create(jsonMediaType, json))
                .build();
        long started = System.nanoTime();
        this.postOnMain(new EventSender(this, started, request, events));
    }

    @Override
    public void submitDebugData(Map<String,Object> data) {
        if ( data == null ) {
            DebugLog.logLine("Ignoring null debug data");
            return;
        }

        long now = System.currentTimeMillis();
        // Example: after a submission at 100,000 ms, one at 120,000 ms is dropped (20,000 <
        // 30,000), and one at 131,000 ms is sent and becomes the new mark.
        if ( now - this.lastDebugSubmit < 30000 ) {
            DebugLog.logLine("Not submitting debug data since it was recently submitted");
            return;
        }
        this.lastDebugSubmit = now;

        String json = this.gson.toJson(data);
        Request request = new Request.Builder()
                .url(this.baseUrl + "/issues")
                .post(RequestBody.create(jsonMediaType, json))
                .build();
        long started = System.nanoTime();
        // The JSON string is passed along with the request so the task can use the payload as well
        // as the built request.
        this.postOnMain(new DebugSubmitTask(this, started, request, json));
    }

}
