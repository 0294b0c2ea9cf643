/*
 * Public entry point: start builds one process-wide instance and wires an API client, referral
 * state, recording and sharing managers and a sync scheduler taken from DependencyManager. It then
 * registers lifecycle and share-selection hooks. Nearly every public method runs its work inside a
 * DebugLog action that is finished in a finally block, and catches RuntimeException so failures
 * are reported instead of thrown to the host app. Callers then see a fallback result such as -1,
 * null or an empty list. Deep links that arrive before start are parked in a static field and
 * replayed by start, and resetIdentity only sets a flag that the constructor reads.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Garlador SDK for mobile sharing solutions.
 */
public class Garlador {
    /*
     * Callback that receives the user id string; it is registered through
     * setOnUserIdReceivedListener.
     */
    @Keep
    public interface OnUserIdReceivedListener extends AppCallback {
        void onUserIdReceived(@NonNull String userId);
    }

    /*
     * Callback that receives a list of shares; it is passed to getShares.
     */
    @Keep
    public interface ShareCallback extends AppCallback {
        void shares(@NonNull List<Share> shares);
    }

    /*
     * Predicate on a single Share; getShares and deleteShares pass it to the sharing manager.
     */
    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    /*
     * How frames are captured: by drawing the view, or by reading the screen through OpenGL ES 2
     * or 3.
     */
    @Keep
    public enum CaptureMethod {
        VIEW,
        OPENGLES2,
        OPENGLES3
    }

    /**
     * Uses a fresh default GarladorConfig.
     */
    @Keep @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String appKey) {
        return start(context, appKey, new GarladorConfig());
    }

    @Keep @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String appKey, @Nullable GarladorConfig config) {
        // DebugLog is initialized before the first action so that start itself is traced; this
        // runs on every call, not only the first.
        DebugLog.init(context);
        DebugLog.startHighPriorityAction("start");
        boolean initialized = false;
        try {
            // Double-checked locking that relies on instance being volatile. Only the thread that
            // built the instance sees initialized as true, so callbacks are set up once, outside
            // the lock.
            if (instance == null) {
                synchronized (Garlador.class) {
                    if (instance == null) {
                        // A null config is replaced with defaults; later calls with another key or
                        // config are ignored and return the existing instance.
                        instance = new Garlador(context, appKey, config != null ? config: new GarladorConfig());
                        initialized = true;
                    }
                }
                if (initialized) {
                    instance.initializeCallbacks();
                }
            }
            // Handle a deep link that arrived before start() was called
            if (pendingDeepLink != null) {
                // The parked link is replayed on every start call and then cleared; because
                // instance is now set, handleDeepLink processes it instead of parking it again.
                DebugLog.addBooleanAttributeStatic("preStartupUrl", true);
                Garlador.handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }

        // Returns null if building the instance threw a RuntimeException, which leaves a later
        // start call free to try again.
        return instance;
    }

    @Keep @Nullable public static Garlador getInstance() {
        return instance;
    }

    /**
     * The initializeCallbacks method starts the syncs with the API, which bring the results of
     * network requests and sharing interactions back, and clears what an earlier run left.
     */
    private void initializeCallbacks() {
        // The scheduler is started only after the constructor has already given it to apiClient.
        syncScheduler.start();

        // Remove any leftover screenshot recording
        recordingManager.deleteRecording(ScreenshotShareTask.RECORDING_ID);
    }

    @Keep public void share(@NonNull Activity activity) {
        // A plain share passes no excluded services and goes through the same path as
        // shareWithBundle.
        shareWithBundle(activity, null, null);
    }

    @Keep public void share(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        shareWithBundle(activity, shareConfig, null);
    }

    @Keep public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    @Keep public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        DebugLog.startMediumPriorityAction("share");
        try {
            // Any running capture is stopped before control passes to the sharing manager;
            // shareToMail does the same with shareToMailApps.
            recordingManager.stopRecording();
            sharingManager.shareToMessagingApps(activity, shareConfig, baseUrl);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    @Keep public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        DebugLog.startMediumPriorityAction("share");
        try {
            recordingManager.stopRecording();
            sharingManager.shareToMailApps(activity, shareConfig, baseUrl);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void captureFrame(@Nullable View view) {
        // Defaults to a capture that is not synchronous, with no recording config.
        captureFrame(view, null, false);
    }

    @Keep public void captureFrame(@Nullable View view, @Nullable RecordingConfig recordingConfig) {
        captureFrame(view, recordingConfig, false);
    }

    @Keep public void captureFrame(@Nullable View view, @Nullable RecordingConfig recordingConfig,
                                   boolean synchronous) {
        DebugLog.startTracedAction("capture-frame");
        try {
            recordingManager.captureFrame(view, recordingConfig, synchronous);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void registerScoreChange() {
        // Uses a delta of 1.
        registerScoreChange(1);
    }

    @Keep public void registerScoreChange(int delta) {
        DebugLog.startTracedAction("register-score-change");
        try {
            DebugLog.addIntAttributeStatic("delta", delta);
            recordingManager.addFrameScore(delta);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void startRecording(@Nullable View view) {
        startRecording(view, null);
    }

    @Keep public void startRecording(@Nullable View view, @Nullable RecordingConfig recordingConfig) {
        DebugLog.startMediumPriorityAction("recording-start");
        try {
            recordingManager.scheduleCapture(view, recordingConfig);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void pauseRecording() {
        DebugLog.startMediumPriorityAction("recording-pause");
        try {
            recordingManager.stopRecording();
            // Old shares are cleaned up only above API level 25.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.cleanupOldShares();
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void stopRecording() {
        DebugLog.startMediumPriorityAction("recording-stop");
        try {
            // Unlike pauseRecording, this calls completeRecording instead of only stopping
            // capture.
            recordingManager.completeRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.cleanupOldShares();
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public static boolean handleDeepLink(@Nullable Uri url) {
        DebugLog.startLowPriorityAction("handle-deep-link");
        boolean success = false;
        try {
            // A null url is logged and reported as a failure, and it is not parked.
            if (url == null) {
                DebugLog.addStringAttributeStatic("url", null);
                return success;
            }
            Garlador garlador = Garlador.getInstance();
            // Before start has built the instance, the link is stored, replacing any earlier
            // parked link, and false is returned even though start will process it later.
            if (garlador == null) {
                pendingDeepLink = url;
                DebugLog.addBooleanAttributeStatic("preStart", true);
                DebugLog.logLine("Saving pre-start() url for later");
                return success;
            }
            DebugLog.addAttributeStatic("baseUrl", garlador.baseUrl);
            // normalizeShareUri returns null for a URI it does not match against baseUrl;
            // otherwise first becomes the link Uri and second is parsed as the referral code.
            StringPair parsed = MediaFiles.normalizeShareUri(garlador.baseUrl, url);
            DebugLog.addBooleanAttributeStatic("successfulParse", parsed != null);
            if (parsed == null) {
                Log.i("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", url.toString()));
                return success;
            }

            ReferralCode referralCode = garlador.referralStore.parseReferralCode(parsed.second);
            LinkClickedEvent event = new LinkClickedEvent(Uri.parse(parsed.first), referralCode);
            // The steps run in order: store the referral code, send a session start with the
            // original url, then notify the listener. success becomes true only if none of them
            // throws.
            garlador.referralCode = referralCode;
            garlador.sessionTracker.sendSessionStart(url, true);
            garlador.referralListener.onLinkClicked(event);
            success = true;
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
        return success;
    }

    /**
     * Returns -1 both for an unknown recording id and for any runtime failure, so callers cannot
     * tell the two apart; getRecordingScore follows the same pattern.
     */
    @Keep public int getNumberOfFrames(@Nullable String requestedRecordingId) {
        DebugLog.startMediumPriorityAction("recording-get-number-of-frames");
        try {
            Recording recording = recordingManager.findRecording(requestedRecordingId);
            if (recording == null) {
                DebugLog.addStringAttributeStatic("recordingId", requestedRecordingId);
                return -1;
            } else {
                DebugLog.addAttributeStatic("recording", recording);
                return recording.getFrameCount();
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            return -1;
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public int getFrameRate(@Nullable String requestedRecordingId) {
        DebugLog.startMediumPriorityAction("get-frame-rate");
        try {
            // Returns whatever recordingManager.getFrameRate gives for the id; only a
            // RuntimeException leads to the value 10.
            return recordingManager.getFrameRate(requestedRecordingId);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            return 10;
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep @Nullable public GifImageView renderPreviewOfGif() {
        // Passes an empty id, not null, to getPreview.
        return renderPreviewOfGif("");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep @Nullable public GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        DebugLog.startMediumPriorityAction("preview-view");
        try {
            // pauseRecording opens its own DebugLog action nested inside this one, stopping
            // capture and possibly cleaning up shares before the preview is read.
            pauseRecording();
            PreviewData preview = recordingManager.getPreview(recordingId);
            if (null == preview) {
                // When there is no recording to preview, null is returned rather than an empty
                // view.
                return null;
            }
            return GifImageView.create(appContext, preview);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            return null;
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep @Nullable public PreviewData getPreviewDataForRecording(@Nullable String recordingId) {
        DebugLog.startMediumPriorityAction("preview");
        try {
            return recordingManager.getPreview(recordingId);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            return null;
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public int getRecordingScore(@Nullable String requestedRecordingId) {
        DebugLog.startMediumPriorityAction("recording-get-score");
        try {
            Recording recording = recordingManager.findRecording(requestedRecordingId);
            if (recording == null) {
                DebugLog.addStringAttributeStatic("recordingId", requestedRecordingId);
                return -1;
            } else {
                DebugLog.addAttributeStatic("recording", recording);
                return recording.getScore();
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            return -1;
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void shareScreenshot(@NonNull Activity activity, @Nullable View view) {
        shareScreenshot(activity, view, null, null);
    }

    @Keep public void shareScreenshot(@NonNull Activity activity, @Nullable View view,
                               @Nullable RecordingConfig recordingConfig, @Nullable ShareConfig shareConfig) {
        DebugLog.startLowPriorityAction("share-screenshot");
        try {
            // The start time is taken before stopping and given to ScreenshotShareTask along with
            // every argument; stopRecordingThen receives the task.
            final long start = System.nanoTime();
            recordingManager.stopRecordingThen(new ScreenshotShareTask(this, start, recordingConfig, view, shareConfig, activity));
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public @NonNull List<Share> getShares(@Nullable ShareCallback shareSelectedCallback) {
        return getShares(shareSelectedCallback, null);
    }

    @Keep public @NonNull List<Share> getShares(@Nullable ShareCallback shareSelectedCallback, @Nullable ShareFilter shareFilter) {
        DebugLog.startMediumPriorityAction("shares-get");
        try {
            // The callback handler is replaced only when a callback is passed; with null,
            // its previous value is left as it is.
            if (shareSelectedCallback != null) {
                AppCallback.callbackHandler.set(MediaFiles.createCallbackHandler("ShareCallback"));
            }
            return sharingManager.findShares(shareSelectedCallback, shareFilter);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            // Any failure yields an immutable empty list.
            return Collections.emptyList();
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void deleteShares(@NonNull ShareFilter shareFilter) {
        DebugLog.startMediumPriorityAction("shares-delete");
        try {
            sharingManager.removeShares(shareFilter);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void deleteRecording(@Nullable String recordingId) {
        DebugLog.startMediumPriorityAction("recording-delete");
        try {
            recordingManager.deleteRecording(recordingId);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public static void setDebug(boolean on) {
        DebugLog.setDebugEnabled(on);
    }

    @Keep public static void submitDebugData(@Nullable String email) {
        DebugLog.submitDebugDataStatic(email);
    }

    @Keep public void setKeepCompletedRecordings(boolean keep) {
        recordingManager.setKeepCompleted(keep);
    }

    @Keep public void setCaptureMethod(@NonNull CaptureMethod captureMethod) {
        // Passes a scale factor of 0.0.
        setCaptureMethod(captureMethod, 0.0);
    }

    @Keep public void setCaptureMethod(@NonNull CaptureMethod captureMethod, double scaleFactor) {
        DebugLog.startHighPriorityAction("set-capture-method");
        try {
            DebugLog.addStringAttributeStatic("method", captureMethod.name());
            DebugLog.addDoubleAttributeStatic("scaleFactor", scaleFactor);
            // A static call, so the capture method is set on RecordingManager as a class, not only
            // on this instance's manager.
            RecordingManager.setCaptureMethod(captureMethod, scaleFactor);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void setDefaultRecordingConfig(@Nullable RecordingConfig recordingConfig) {
        recordingManager.setConfig(recordingConfig);
    }

    @Keep public @NonNull RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getConfig();
    }

    @Keep public static void resetIdentity() {
        // The constructor reads and clears this flag, so it takes effect only if set before the
        // instance is built; nothing in this class reads it afterward.
        resetPending = true;
    }

    @Keep public static void initRenderThread() {
        // Delegates to whichever bridge JNI holds, including the fallback one.
        JNI.getBridge().initRenderThread();
    }

    @Keep public static void notifyRenderComplete() {
        JNI.getBridge().notifyRenderComplete();
    }

    @Keep public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener listener) {
        DebugLog.startMediumPriorityAction("get-user-id");
        try {
            referralListener.setUserIdListener(listener);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    @Keep public void setDefaultShareConfig(@Nullable ShareConfig shareConfig) {
        sharingManager.setShareConfig(shareConfig);
    }

    @Keep public @NonNull ShareConfig getDefaultShareConfig() {
        return sharingManager.getShareConfig();
    }

    @Keep public void setGifColorTable(@NonNull GifColorTable colorTable) {
        // Sets a static field, so the table applies to every user of GifWriter.defaultColorTable
        // in the process.
        GifWriter.defaultColorTable = colorTable;
    }

    /**
     * Returns null rather than throwing when the package lookup fails.
     */
    @Nullable private String getAppVersion(@NonNull Context context) {
        String version = null;
        PackageManager manager = context.getPackageManager();
        try {
            version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.w("Garlador", "Could not retrieve host application version: %s", nameNotFoundException);
        }
        return version;
    }

    @NonNull Context getContext() {
        return appContext;
    }

    void shareWithBundle(@NonNull Activity activity, @Nullable ShareConfig shareConfig, @Nullable Bundle excludedServices) {
        DebugLog.startMediumPriorityAction("share");
        try {
            recordingManager.stopRecording();
            // Passes null for the fourth startShare argument.
            sharingManager.startShare(activity, shareConfig, baseUrl, null, excludedServices);
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            DebugLog.finishAction();
        }
    }

    Garlador(@NonNull Context context, @NonNull String appKey, @NonNull GarladorConfig garladorConfig) {
        AppConfig appConfig = AppConfig.decode(appKey);
        // Keeps the application context, but the original context is still passed to DeviceId,
        // getAppVersion and the lifecycle replay below.
        appContext = context.getApplicationContext();
        DependencyManager manager = DependencyManager.initialize(appContext);
        SharedPreferences preferences = manager.getPreferences();
        referralStore = manager.getReferralCodeStore();
        DeviceId deviceId = new DeviceId(context);
        // A pending reset regenerates the device id and clears the stored referral link before the
        // API client is created with that device id.
        if (resetPending) {
            DebugLog.addBooleanAttributeStatic("resetId", true);
            deviceId.regenerateDeviceId();
            referralStore.clearReferralLink();
            resetPending = false;
        }

        Uri configuredBase = garladorConfig.getBaseUrl();
        if (configuredBase == null) {
            // With no configured base URL, one is built from the app identifier decoded from the
            // key and the app's resources.
            configuredBase = MediaFiles.buildShareUri(appConfig.getAppIdentifier(), appContext.getResources());
        }
        this.baseUrl = configuredBase;

        // A saved clock offset, 0 if none is stored, is given to HawkSigner before any API client
        // exists.
        long clockSkewMillis = preferences.getLong("garlador-local-time-offset", 0L);
        HawkSigner.setClockSkew(clockSkewMillis);
        String appIdentifier = appContext.getPackageName();
        String version;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appIdentifier, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException noVersion) {
            // "NA" stands in for the version when the package lookup fails.
            version = "NA";
        }
        apiClient = manager.createApiClient(
            appConfig, deviceId,
            garladorConfig.getApiUrl() != null ? garladorConfig.getApiUrl() : "https://api.sdk-service.example",
            appIdentifier, version,
            garladorConfig.getUserAgent(), garladorConfig.getSdkName());
        referralListener = new ReferralEventHandler(referralStore, preferences, garladorConfig.getEventListener());
        apiClient.setReferralListener(referralListener);
        DebugLog.setDebugSinkStatic(apiClient);
        eventQueue = manager.getEventQueue();

        // The scheduler is given to apiClient after the managers are fetched, and
        // initializeCallbacks starts it later.
        recordingManager = manager.getRecordingManager();
        sharingManager = manager.getSharingManager();
        syncScheduler = new SyncScheduler(appContext, new SyncTrigger(this));
        apiClient.setSyncScheduler(syncScheduler);

        this.sessionTracker = manager.getSessionTracker(appContext, this.baseUrl);
        ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker(this.sessionTracker);
        Application application = (Application)appContext;
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        // The activity passed to start() is already running, so replay its lifecycle events
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            lifecycleTracker.onActivityCreated(activity, null);
            lifecycleTracker.onActivityStarted(activity);
            lifecycleTracker.onActivityResumed(activity);
        }

        // The version is read a second time through getAppVersion and is passed to AnalyticsEvent
        // only when it was found.
        String appVersion = getAppVersion(context);
        if (null != appVersion) {
            AnalyticsEvent.setAppVersion(appVersion);
        }

        // The share-selected receiver is registered only on API 22 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.appContext.registerReceiver(new IntentSelectedReceiver(this.sharingManager),
                new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }
        // The app's event listener reaches the share service last, after every other part is wired.
        manager.getShareService().setListener(garladorConfig.getEventListener());
    }

    private final Object lock = new Object();
    /* package */ final Context appContext;
    @NonNull final Uri baseUrl;
    private final ReferralEventHandler referralListener;
    private final ReferralCodeStore referralStore;
    /* package */ final EventQueue eventQueue;
    private final ApiClient apiClient;
    /* package */ final RecordingManager recordingManager;
    /* package */ final SharingManager sharingManager;
    private final SyncScheduler syncScheduler;
    private final SessionTracker sessionTracker;
    private ReferralCode referralCode;

    /**
     * volatile so that the unsynchronized first check in start sees a fully built instance.
     */
    private static volatile Garlador instance;

    /**
     * A plain static with no synchronization, written by resetIdentity and by the constructor.
     */
    private static boolean resetPending = false;
    /**
     * Holds at most one link; a newer link replaces an older one.
     */
    private static Uri pendingDeepLink;
}
