/*
 * Runs the share flow for recorded media. startShare applies a cooldown, merges the config and
 * posts a ShareTask to a dedicated handler thread. share() creates a referral share, starts media
 * encoders or writes a fallback image, uploads and stores the share, and wraps a chooser intent
 * for ShareActivity. Shares are stored as a Gson-serialized string set in SharedPreferences, and
 * every write is a full read-modify-write through loadShares and saveShares. Server results arrive
 * through the listener interfaces and mark shares submitted. Remotely supplied behavior maps
 * decide which apps get targeted intents and which file each one receives.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

class SharingManager implements
    KeyValueSink,
    UploadListener,
    ShareListener,
    CacheListener
{
    /**
     * Time from SystemClock.elapsedRealtime of the last accepted share. It is static and guarded
     * by SharingManager.class, so the cooldown spans every instance.
     */
    private static long lastShareTimeMs = 0L;
    /**
     * While sharingInProgress is set, startShare refuses a new share for this many milliseconds.
     * Once the window passes, a new share goes ahead even if the flag was never reset.
     */
    private static long shareCooldownMs = 2000L;
    /**
     * Set by startShare and cleared only by resetShareInProgress, both under the class lock.
     */
    private static boolean sharingInProgress = false;
    /**
     * Substrings matched against package names to pick email apps. shareToMailApps passes this
     * exact array, and buildTargetedIntents recognises it by reference to log the mail channel.
     */
    private static final
    String[] emailPackageHints = new String[] { "mail", ".gm", "outlook", "k9"};
    /**
     * Package-name substrings for messaging apps. shareToMessagingApps passes this array, and
     * buildTargetedIntents also recognises it by reference identity.
     */
    private static final String[] messagingPackageHints = new String[] {
        "messaging",
        "message",
        "mms",
        "sms",
        "text",
        "conversations",
        "com.calea.echo"
    };

    private final Context context;
    private final Gson gson;
    /**
     * setShareBehaviors replaces all four behavior maps together under shareBehaviorLock. A null
     * or empty map makes pickBehaviors use the matching DefaultBehaviors map instead.
     */
    @Nullable private Map<String, Integer> linkImageBehaviors;
    @Nullable private Map<String, Integer> linkGifBehaviors;
    @Nullable private Map<String, Integer> mediaImageBehaviors;
    @Nullable private Map<String, Integer> mediaGifBehaviors;
    private final Object shareBehaviorLock = new Object();
    /**
     * Time of the last share-target refresh, used to limit cleanupOldShares to one refresh per
     * five minutes.
     */
    private long lastCleanupMs = 0L;
    /**
     * Handler from MediaFiles.createHandler. Share tasks and the retry task are posted here, so
     * they run one after another in posting order on its looper.
     */
    final Handler handler;
    final ApiClient apiClient;
    private final SharedPreferences prefs;
    final EventQueue eventQueue;
    /**
     * Last channel reported through accept, in the joined form from ShareTarget.joinKey. It stays
     * null until a target is selected.
     */
    private String channel;
    final IdProvider idProvider;
    final ReferralCodeStore referralCodeStore;
    private final RecordingManager recordingManager;
    private CacheManager shareTargets;
    /**
     * On by default from Android 10 (API 29). When it is on and more than three targets exist,
     * buildChooserIntent uses a plain chooser. Volatile, so a value written by setSimpleSharing is
     * seen by the share thread without locking.
     */
    private volatile boolean simpleSharing =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Default config that each per-call config is merged over in startShare. It is replaced as a
     * whole, never changed in place here.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();

    /**
     * Takes shared collaborators from DependencyManager and registers this object as the
     * ApiClient's share, upload and cache listener, so server results come back into finishShares,
     * replaceMediaFile and the cache setters. A ShareRetryTask is posted on the share thread 2000
     * ms after construction.
     */
    public SharingManager(final Context context) {
        this.context = context;

        final DependencyManager manager = DependencyManager.getInstance();
        this.gson = manager.getGson();
        this.referralCodeStore = manager.getReferralCodeStore();
        this.recordingManager = manager.getRecordingManager();
        this.apiClient = manager.getApiClient();
        this.idProvider = manager.getIdProvider();
        this.apiClient.setShareListener(this);
        this.apiClient.setUploadListener(this);
        this.eventQueue = manager.getEventQueue();
        this.prefs = DependencyManager.getInstance().getPreferences();
        this.handler = MediaFiles.createHandler("ShareThread");
        this.shareTargets = manager.getCacheManager();
        this.apiClient.setCacheListener(this);
        this.handler.postDelayed(new ShareRetryTask(this), 2000L);
    }

    /**
     * Refreshes at most once per 300000 ms (5*60*1000). With the last run at 1000000, a call at
     * 1200000 returns early and a call at 1300000 refreshes. The time is read again after the
     * refresh, so the interval counts from when it ended.
     */
    void cleanupOldShares() {
        final long nowMs = HawkSigner.getNowMs();
        if (nowMs - lastCleanupMs < 5 * 60 * 1000) {
            return;
        }
        shareTargets.refresh();
        lastCleanupMs = HawkSigner.getNowMs();
    }

    void shareToMailApps(
        @NonNull final Activity activity,
        final @Nullable ShareConfig shareConfig,
        @NonNull final Uri baseUrl
    ) {
        // Limits targets to email apps. If none is installed, buildTargetedIntents falls back to
        // all targets.
        startShare(activity, shareConfig, baseUrl, emailPackageHints, null);
    }

    @Nullable
    String getChannel() {
        return this.channel;
    }

    /**
     * Uploads again every file left in the retry directory. The share id is the file name with its
     * extension removed, so abc123.gif gives abc123. Files without a known MediaFileType extension
     * are skipped.
     */
    void retryPendingMedia() {
        final File dir = MediaFiles.getRetryDir(context);
        final File[] files = dir.listFiles();

        if (files == null) {
            DebugLog.logLine("Failed to get files in media retry directory");
            return;
        }

        for (final File file : files) {
            MediaFileType mediaFormat = null;
            // The first format whose extension ends the name wins, so the order of
            // MediaFileType.values() matters if one extension is a suffix of another.
            for (final MediaFileType format : MediaFileType.values()) {
                if (file.getName().endsWith(format.extension)) {
                    mediaFormat = format;
                    break;
                }
            }

            if (mediaFormat == null) continue;

            final String shareId = file.getName().replace(mediaFormat.extension, "");
            Share share = null;
            // Shares are reloaded from preferences for every file. A match on the referral share
            // id reuses the saved share with its stored data.
            for (final Share current : loadShares()) {
                if (current.getReferralShareId().equals(shareId)) {
                    share = current;
                    break;
                }
            }

            // With no saved share, a minimal one is built from the id alone, so the upload can
            // still be tied to that share id.
            if (share == null) {
                share = new Share(null, null, new ReferralCode(null, shareId));
            }
            this.apiClient.uploadMedia(context, mediaFormat, file, share);
        }
    }

    /**
     * Sends every stored share not yet marked submitted back through uploadShare. A share becomes
     * submitted only in finishShares.
     */
    void resendUnfinishedShares() {
        for (final Share share : loadShares()) {
            if (!share.isSubmitted()) {
                this.apiClient.uploadShare(share);
            }
        }
    }

    private static String joinLines(final String s1, final String s2) {
        return s1 + "\n" + s2;
    }

    /**
     * Clearing the flag lets the next startShare go ahead before the 2000 ms cooldown ends.
     */
    static void resetShareInProgress() {
        synchronized (SharingManager.class) {
            sharingInProgress = false;
        }
    }

    /**
     * Overwrites the whole "garlador-shares" set. A HashSet keeps no order, so loadShares sorts
     * after reading, and shares with identical JSON collapse into one entry. apply() writes
     * asynchronously.
     */
    private void saveShares(@NonNull final List<Share> shares) {
        final Set<String> jsonShares = new HashSet<>();
        for (final Share share : shares) {
            jsonShares.add(this.gson.toJson(share));
        }
        this.prefs.edit().putStringSet("garlador-shares", jsonShares).apply();
    }

    /**
     * Marks each share submitted, then stores it. The callback is null, so nothing is posted to
     * the app.
     */
    private void finishShares(final List<Share> finished) {
        for (final Share share : finished) {
            share.setSubmitted(true);
        }
        notifyShareCallback(finished, null);
    }

    /**
     * Does the synchronous core of one share and returns an intent for ShareActivity that carries
     * the chooser intent and the referral share id. The share is uploaded and saved before the
     * chooser is built, so it is stored even if no app is chosen.
     */
    @NonNull
    Intent share(
        @NonNull final ImmutableShareConfig shareProperties,
        @NonNull final Uri baseUrl,
        @Nullable final String[] hints,
        @Nullable final Bundle extras
    ) {
        final ReferralCode code = this.referralCodeStore.createReferralCode();
        // Records whether the new referral code is valid as the hasUserId attribute.
        DebugLog.addBooleanAttributeStatic("hasUserId", code.isValid());
        final Share share = shareProperties.createShare(code);
        share.setBaseUrlFromUri(baseUrl);

        final RecordingConfig config = new RecordingConfig()
                .id(shareProperties.getRecordingId());
        final Recording recording = this.recordingManager.createRecording(config);

        // Check if we have an existing media file
        if (recording.getFileId() == null) {
            recording.setFileId(null);
        }

        share.setMediaId(recording.getFileId());
        // Built from baseUrl's host and path by Share.buildShareUrl. It is then added under the
        // message, once as plain text and once as an HTML link.
        final Uri shareUrl = buildShareUrl(baseUrl, share);
        File fallbackFile = null;

        // First logged as no-source. It is overwritten with encode only when the recording has
        // media, so the fallback branch keeps no-source.
        DebugLog.addStringAttributeStatic("media", "no-source");
        if (recording.isValid()) {
            // A single frame goes through the default encoder alone, with no barrier.
            if (recording.isSingleFrame()) {
                this.encodeWith(
                        MediaEncoder.getDefaultEncoder(),
                        recording,
                        shareProperties,
                        share,
                        null);
            } else {
                final List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
                CyclicBarrier barrier = null;
                // With several encoders, one CyclicBarrier with a party per encoder is passed to
                // each of them. A barrier releases only when all parties arrive, so a single
                // encoder gets null instead.
                if (encoders.size() > 1) {
                    barrier = new CyclicBarrier(encoders.size());
                }
                for (final MediaEncoder encoder : encoders) {
                    this.encodeWith(encoder, recording, shareProperties, share, barrier);
                }
            }
            DebugLog.addStringAttributeStatic("media", "encode");
        } else {
            // With no media, the share is marked as a fallback and the fallback image file is
            // obtained for the targets. The time this takes is logged as writeFallbackMs.
            share.setFallbackState();

            final long startFallbackWriteNano = System.nanoTime();
            fallbackFile = MediaFiles.getFallbackImageFile(context, shareProperties);
            DebugLog.addElapsedTime("writeFallbackMs", startFallbackWriteNano);
        }

        this.apiClient.uploadShare(share);
        this.saveShare(share);
        final String shareUrlString = shareUrl.toString();
        final Intent shareIntent = buildChooserIntent(
                recording,
                joinLines(shareProperties.getMessage(), shareUrlString),
                buildLinkHtml(
                        shareProperties.getMessage(),
                        shareUrlString),
                share.getReferralShareId(),
                shareProperties,
                fallbackFile,
                hints,
                extras);
        // The chooser intent and the share id travel to ShareActivity as EXTRA_SHARE_INTENT and
        // EXTRA_SHARE_ID.
        final Intent activityIntent = new Intent(this.context, ShareActivity.class);
        activityIntent.putExtra("EXTRA_SHARE_INTENT", shareIntent);
        activityIntent.putExtra("EXTRA_SHARE_ID", share.getReferralShareId());
        return activityIntent;
    }

    /**
     * Keeps few files per extension in the retry directory. Matching files are sorted by
     * MediaFiles.sortFiles and removed from the front until one remains, then the incoming file is
     * renamed to <shareId><extension> in that directory. Three existing .gif files leave one, so
     * at most two exist afterwards. Failed deletes and renames are only logged.
     */
    void replaceMediaFile(final File incomingFile, final Share share) {
        final File dir = MediaFiles.getRetryDir(context);
        final String extension = MediaFiles.getFileExtension(incomingFile);
        final File[] mediaFiles =
                dir.listFiles(new MediaFileFilter(this, extension));

        if (mediaFiles == null) {
            DebugLog.warnFormat("Unable to delete existing media, none found");
        } else {
            final List<File> existingFiles = MediaFiles.sortFiles(
                    new ArrayList<File>(Arrays.asList(mediaFiles)),
                    true);


            while (existingFiles.size() >= 2) {
                final File oldFile = existingFiles.remove(0);
                if (!oldFile.delete()) {
                    DebugLog.debugFormat("Failed to delete file: %s", oldFile.getAbsolutePath());
                }
            }
        }

        final File newFile = new File(
            dir.getAbsolutePath() + "/" + share.getReferralShareId() + extension);
        if (!incomingFile.renameTo(newFile)) {
            DebugLog.logLine(
                "Unable to rename " + incomingFile.getPath() + " to " + newFile.getPath());
        }
    }

    private Intent buildChooserIntent(
        @NonNull final Recording recording,
        @NonNull final String text,
        @NonNull final String html,
        @NonNull final String shareId,
        @NonNull final ImmutableShareConfig share,
        @Nullable final File fallbackFile,
        @Nullable final String[] hints,
        @Nullable final Bundle extras
    ) {
        // The targeted intents are built first, because their count decides between the custom
        // chooser and the plain one.
        final List<LabeledIntent> intents = buildTargetedIntents(
                recording,
                text,
                html,
                fallbackFile,
                hints,
                extras,
                share.getStrategy());

        // With simple sharing and more than 3 targets, a plain system chooser is shown
        // instead of the targeted intents
        boolean isSimpleShare = simpleSharing && intents.size() > 3;

        // No app can take the media, so the plain chooser path is forced.
        if (intents.isEmpty()) {
            DebugLog.warnFormat(
                "Unable to create Garlador chooser intent (no intents found to handle media), " +
                "defaulting to standard system chooser intent for GIFs only.");
            isSimpleShare = true;
        }

        DebugLog.addIntAttributeStatic("activityCount", intents.size());
        DebugLog.addBooleanAttributeStatic("simple_sharing", isSimpleShare);
        if (!isSimpleShare) {
            // EXTRA_INITIAL_INTENTS gets the first n-1 intents, and the last one becomes the
            // chooser's base intent. Three intents A, B and C give the wrapper [A, B] and base C,
            // so all three are shown.
            final LabeledIntent[] intentWrapper = new LabeledIntent[intents.size() - 1];
            int i = 0;
            Intent selectedIntent = null;
            for (final LabeledIntent intent : intents) {
                selectedIntent = intent;
                if (i < intentWrapper.length) {
                    intentWrapper[i++] = intent;
                } else {
                    break;
                }
            }

            // Take the last intent out of the list and use that for setting up the chooser
            final Intent chooserIntent =
                buildChooser(selectedIntent, share.getModalTitle(), shareId);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentWrapper);
            return chooserIntent;
        } else {
            // The plain chooser offers one URI to every app, picked with flag 4: the fallback file
            // first, then the PNG for a single frame, then the GIF. MP4 is never offered on this
            // path.
            final Uri bestUri = getFileUri(fallbackFile);
            final Uri singlePngUri = getFileUri(MediaFileType.PNG.getFile(
                    context, recording.getRecordingId(), recording.getFileId()));
            final Uri singleGifUri = getFileUri(MediaFileType.GIF.getFile(
                    context, recording.getRecordingId(), recording.getFileId()));

            final Uri selectedUri = selectUri(
                    4,
                    bestUri,
                    recording,
                    singlePngUri,
                    singleGifUri,
                    null);

            final Intent defaultIntent = buildSendIntent(selectedUri, text, html, null, null);
            shareTargets.onSimpleShare(selectedUri, defaultIntent);
            return buildChooser(defaultIntent, share.getModalTitle(), shareId);
        }
    }

    /**
     * On API 22 and up, the chooser reports the chosen component through a broadcast that carries
     * the share id and the original send intent. Older versions get a chooser that is not
     * monitored.
     */
    private Intent buildChooser(final Intent intent, final String title, final String shareId) {
        // SDK < 22 does not have any easy ways to catch CHOOSER selections
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return Intent.createChooser(intent, title);
        } else {
            final Intent broadcastIntent =
                    new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            broadcastIntent.putExtra("EXTRA_SHARE_ID", shareId);
            broadcastIntent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", intent);

            // Updated for each share, and mutable so that the chooser can add the chosen app.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            return Intent.createChooser(intent, title, pendingIntent.getIntentSender());
        }
    }

    /**
     * Builds an ACTION_SEND intent. Without media its type is text/plain. With media it takes the
     * resolver's MIME type and carries the URI as EXTRA_STREAM, with read access granted to the
     * target package and to the package "android". Caller extras are merged last, so they replace
     * any EXTRA_TEXT or EXTRA_HTML_TEXT set above.
     */
    @NonNull
    private Intent buildSendIntent(
        @Nullable final Uri mediaUri,
        final String text,
        final String html,
        @Nullable final Bundle extras,
        @Nullable final String targetPackage
    ) {
        final Intent sendIntent = new Intent();
        final String authority = targetPackage == null ? "" : targetPackage;

        sendIntent.setAction(Intent.ACTION_SEND);

        if (mediaUri == null) {
            sendIntent.setType("text/plain");
        } else {
            final ContentResolver cr = this.context.getContentResolver();
            final String mime = cr.getType(mediaUri);
            sendIntent.setType(mime);
            sendIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.grantUriPermission(
                authority,
                mediaUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.grantUriPermission(
                    "android",
                    mediaUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Work-around for YouTube app.
        if (authority.equals("com.google.android.youtube")) {
            // YouTube gets the message and link as the subject, and a fixed tag list plus the app
            // name as the text.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "gaming, mobile, android, " + MediaFiles.getAppName(context));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // Always set the HTML text extra
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);

        if (extras != null) {
            sendIntent.putExtras(extras);
        }

        return sendIntent;
    }

    private static String buildLinkHtml(final String message, final String url) {
        return message + "<br />" + "<a href=\"" + url + "\">" +
                url.replaceFirst("[a-z]+://", "") + "</a>";
    }

    void shareToMessagingApps(
        @NonNull final Activity activity,
        @Nullable final ShareConfig shareConfig,
        @NonNull final Uri baseUrl
    ) {
        // Same as shareToMailApps, but limited to messaging apps.
        startShare(activity, shareConfig, baseUrl, messagingPackageHints, null);
    }

    /**
     * Entry point that runs on the caller's thread. It does only the cooldown check, the config
     * merge and logging; everything else runs later on the share thread.
     */
    public void startShare(
        @NonNull final Activity activity,
        @Nullable final ShareConfig shareConfig,
        @NonNull final Uri baseUrl,
        @Nullable final String[] hints,
        @Nullable final Bundle extras
    ) {

        synchronized (SharingManager.class) {
            final long nowMs = SystemClock.elapsedRealtime();
            // Refuses the call only when a share is flagged as in progress and less than 2000 ms
            // have passed. For a share at 10000, a call at 11500 aborts, while one at 12100
            // proceeds and resets the clock.
            if (sharingInProgress && (nowMs - lastShareTimeMs) < shareCooldownMs) {
                DebugLog.logLine("Share already in progress, aborting");
                return;
            }
            sharingInProgress = true;
            lastShareTimeMs = nowMs;
        }

        // Start time in nanoseconds. It is also stored in ShareActivity.endToEndShareMs for timing
        // the whole share.
        final long shareStartNanos = ShareActivity.endToEndShareMs = System.nanoTime();
        // The volatile default is read once and the call's config is merged over it.
        final ImmutableShareConfig properties = this.shareConfig.merge(shareConfig);
        DebugLog.addAttributeStatic("shareConfig", properties);

        DebugLog.addStringAttributeStatic("baseUrl", baseUrl.getHost() +
                baseUrl.getPath());
        final Locale sharingLocale = Locale.getDefault();
        DebugLog.addStringAttributeStatic("locale_country", sharingLocale.getCountry());
        DebugLog.addStringAttributeStatic("locale_language", sharingLocale.getLanguage());
        DebugLog.addStringAttributeStatic("locale_script", sharingLocale.getScript());
        // The method returns right after posting and leaves sharingInProgress set. It stays set
        // until resetShareInProgress is called or the cooldown runs out.
        this.postOnShareThread(new ShareTask(
            this,
            shareStartNanos,
            properties,
            baseUrl,
            hints,
            extras,
            activity));
    }

    /**
     * Removes every share the filter accepts, whether submitted or not, and rewrites the stored
     * set.
     */
    void removeShares(final Garlador.ShareFilter filter) {
        final List<Share> existing = loadShares();
        final List<Share> kept = new ArrayList<>();
        for (final Share share : existing) {
            if (!filter.accept(share)) {
                kept.add(share);
            }
        }

        saveShares(kept);
    }

    void notifyShareCallback(
        @NonNull final List<Share> updatedShares,
        @Nullable final Garlador.ShareCallback callback
    ) {
        // Every share is stored before the callback is posted through MediaFiles.postToHandler.
        for (final Share share : updatedShares) {
            this.upsertShare(share);
        }

        if (callback != null) {
            MediaFiles.postToHandler(callback, new ShareCallbackTask(this, callback, updatedShares));
        }
    }

    void saveShare(@Nullable final Share share) {
        if (share == null) return;
        upsertShare(share);
    }

    void setShareConfig(final @Nullable ShareConfig shareConfig) {
        // A null value resets to a fresh default ShareConfig, so getShareConfig never returns null.
        this.shareConfig = shareConfig == null ? new ShareConfig() : shareConfig;
    }

    @NonNull
    ShareConfig getShareConfig() {
        return this.shareConfig;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void encodeWith(
        @NonNull final MediaEncoder encoder,
        @NonNull final Recording recording,
        @NonNull final ImmutableShareConfig shareProperties,
        @NonNull final Share share,
        @Nullable final CyclicBarrier barrier
    ) {
        // Passes the context, the ApiClient and the optional barrier straight to the encoder.
        encoder.startEncode(
                this.context,
                recording,
                shareProperties,
                share,
                this.apiClient,
                barrier
        );
    }

    /**
     * Upload-listener callback that moves the finished media file into the retry directory under
     * the share id.
     */
    @Override
    public void onMediaFileReady(final File incomingFile, final Share share) {
        this.replaceMediaFile(incomingFile, share);
    }

    void postOnShareThread(final Runnable runnable) {
        this.handler.post(runnable);
    }

    @Override
    public void setShareBehaviors(@Nullable final List<ShareBehavior> behaviors) {
        // A null list is ignored and the previous maps stay in place.
        if (behaviors == null) {
            DebugLog.warnFormat("Received null share behaviors");
            return;
        }
        Map<String, Integer> linkGif = null;
        Map<String, Integer> linkImage = null;
        Map<String, Integer> mediaGif = null;
        Map<String, Integer> mediaImage = null;
        // An entry whose strategy is null is skipped. A later entry with the same strategy
        // overrides an earlier one, and a strategy missing from the list ends up null, which means
        // the defaults apply.
        for (final ShareBehavior behavior : behaviors) {
            if (behavior.strategy == null) {
                DebugLog.warnFormat("Skipping share behaviors that failed to deserialize");
                continue;
            }
            switch (behavior.strategy) {
                case LINK_GIF:
                    linkGif = behavior.behaviors;
                    break;
                case LINK_IMAGE:
                    linkImage = behavior.behaviors;
                    break;
                case MEDIA_GIF:
                    mediaGif = behavior.behaviors;
                    break;
                case MEDIA_IMAGE:
                    mediaImage = behavior.behaviors;
                    break;
            }
        }

        // All four maps are swapped under the lock, so selectBehaviorMap never mixes old and new
        // sets.
        synchronized (this.shareBehaviorLock) {
            this.linkGifBehaviors = linkGif;
            this.linkImageBehaviors = linkImage;
            this.mediaGifBehaviors = mediaGif;
            this.mediaImageBehaviors = mediaImage;
        }
    }

    // builds one targeted send intent per share target whose package matches the hints
    private List<LabeledIntent> buildTargetedIntents(
        @NonNull final Recording recording,
        @NonNull final String text,
        @NonNull final String html,
        @Nullable final File fallbackFile,
        @Nullable final String[] hints,
        @Nullable final Bundle extras,
        @NonNull final SharingStrategy strategy
    ) {
        // The chosen behaviors go to getTargets, and the rank of each returned target is read
        // below as bit flags.
        final Map<String, Integer> behaviors = selectBehaviorMap(strategy, recording);
        final boolean forceMp4 = recording.isMultiFrame() &&
                MediaFileType.MP4.isSupported(context);
        final List<ShareTarget> targets = shareTargets.getTargets(forceMp4, behaviors);
        DebugLog.addIntAttributeStatic("activities", targets.size());

        final List<LabeledIntent> targetedIntents = new ArrayList<>(targets.size());
        final String recordingId = recording.getRecordingId();
        final String mediaFileId = recording.getFileId();
        // Each URI is resolved once for all targets. It is null when getFile returns null or the
        // file provider is missing, and the MP4 URI is used only where MP4 is supported.
        final Uri mediaPngUri = getFileUri(MediaFileType.PNG.getFile(
                context, recordingId, mediaFileId));
        final Uri mediaGifUri = getFileUri(MediaFileType.GIF.getFile(
                context, recordingId, mediaFileId));
        final Uri mediaMp4Uri = MediaFileType.MP4.isSupported(context) ?
                getFileUri(MediaFileType.MP4.getFile(context, recordingId, mediaFileId)) :
                null;
        final Uri fileUri = getFileUri(fallbackFile);

        for (final ShareTarget target : targets) {
            final String targetPackage = target.getPackageName();

            // Hints filter targets by package-name substring. Null hints keep every target.
            if (!matchesAny(hints, targetPackage)) {
                continue;
            }

            // Rank bit 1 adds FLAG_ACTIVITY_NEW_TASK here. Bits 2, 4 and 8 steer the file choice
            // in selectUri.
            final int flags = target.getRank();
            final Uri selectedUri = selectUri(
                    flags,
                    fileUri,
                    recording,
                    mediaPngUri,
                    mediaGifUri,
                    mediaMp4Uri);
            final Intent intent = buildSendIntent(selectedUri, text, html, extras, targetPackage);

            // The explicit component, made of the package and its activity key, sends the intent
            // straight to that target.
            intent.setComponent(new ComponentName(targetPackage, target.getLocalKey()));

            if ((flags & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            targetedIntents.add(new LabeledIntent(
                                    intent,
                                    targetPackage,
                                    target.getLabel(),
                                    target.getIcon()));
        }

        if (hints != null) {
            // When no target matches the hints, the method runs once more with null hints, which
            // match every target, so the recursion always stops there. That path returns early and
            // logs no targetChannel.
            if (targetedIntents.isEmpty()) {
                DebugLog.warnFormat("Unable to get targeted intents, defaulting to regular share");
                return buildTargetedIntents(
                    recording, text, html, fallbackFile, null, extras, strategy);
            }

            // This is a reference comparison, so only the built-in hint arrays are labeled, not
            // caller arrays with the same contents.
            if (hints == emailPackageHints) {
                DebugLog.addStringAttributeStatic("targetChannel", "mail");
            } else if (hints == messagingPackageHints) {
                DebugLog.addStringAttributeStatic("targetChannel", "messages");
            }
        }
        return targetedIntents;
    }

    @NonNull
    private Map<String, Integer> selectBehaviorMap(
        @NonNull final SharingStrategy strategy,
        @NonNull final Recording recording
    ) {
        // Picks one of four maps: LINK versus any other strategy, and whether the recording
        // prefers MP4 on a device that supports it. LINK with an MP4-preferring recording on a
        // supporting device uses the link-gif map. The maps are read under the lock to match
        // setShareBehaviors.
        final boolean isGifRecording = recording.isMultiFrame() &&
                MediaFileType.MP4.isSupported(context);

        synchronized (this.shareBehaviorLock) {
            if (strategy == SharingStrategy.LINK) {
                if (isGifRecording) {
                    DebugLog.addStringAttributeStatic("behavior", "link-gif");
                    return linkGifBehaviors();
                } else {
                    DebugLog.addStringAttributeStatic("behavior", "link-image");
                    return linkImageBehaviors();
                }
            }
            if (isGifRecording) {
                DebugLog.addStringAttributeStatic("behavior", "media-gif");
                return mediaGifBehaviors();
            } else {
                DebugLog.addStringAttributeStatic("behavior", "media-image");
                return mediaImageBehaviors();
            }

        }
    }

    /**
     * Checks run in order. Bit 4 with a fallback file returns the fallback. No media, or bit 2,
     * returns null. Bit 4 returns the PNG for a single frame, otherwise the GIF if present. Bit 8
     * returns the MP4 if present. Anything else returns the GIF URI. Rank 6 without a fallback
     * gives null, and rank 8 on a multi-frame recording with an MP4 URI gives the MP4.
     */
    private static Uri selectUri(
        final int intentFlags,
        @Nullable final Uri fallbackFileUri,
        @NonNull final Recording recording,
        @Nullable final Uri mediaPngUri,
        @Nullable final Uri mediaGifUri,
        @Nullable final Uri mediaMp4Uri) {

        final boolean hasMedia = recording.isValid();
        if (fallbackFileUri != null && (intentFlags & 4) != 0) {
            return fallbackFileUri;
        }
        if (!hasMedia || (intentFlags & 2) != 0) {
            return null;
        }
        if (recording.isSingleFrame() &&
            (intentFlags & 4) != 0) {
            return mediaPngUri;
        } else if (mediaGifUri != null && (intentFlags & 4) != 0) {
            return mediaGifUri;
        } else if (mediaMp4Uri != null && (intentFlags & 8) != 0) {
            return mediaMp4Uri;
        }
        return mediaGifUri;
    }

    /**
     * A null array matches everything and an empty array matches nothing. Matching uses
     * substrings, so "com.google.android.gm" matches the hint ".gm".
     */
    private static boolean matchesAny(@Nullable final String[] options, @NonNull final String str) {
        if (options == null) {
            return true;
        }
        for (final String option : options) {
            if (str.contains(option)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private Map<String, Integer> linkGifBehaviors() {
        return pickBehaviors(linkGifBehaviors, DefaultBehaviors.LINK_GIF);
    }

    @NonNull
    private Map<String, Integer> linkImageBehaviors() {
        return pickBehaviors(linkImageBehaviors, DefaultBehaviors.LINK_IMAGE);
    }

    @NonNull
    private Map<String, Integer> mediaGifBehaviors() {
        return pickBehaviors(mediaGifBehaviors, DefaultBehaviors.MEDIA_GIF);
    }

    @NonNull
    private Map<String, Integer> mediaImageBehaviors() {
        return pickBehaviors(mediaImageBehaviors, DefaultBehaviors.MEDIA_IMAGE);
    }

    @NonNull
    private Map<String, Integer> pickBehaviors(
        @Nullable final Map<String, Integer> remote,
        @NonNull final Map<String, Integer> fallback
    ) {
        // The remote map is used only when it is non-empty. Otherwise the default is returned and
        // localStrategy is logged.
        if (remote == null || remote.isEmpty()) {
            DebugLog.addBooleanAttributeStatic("localStrategy", true);
            return fallback;
        }
        return remote;
    }

    /**
     * Replaces the first stored share with the same referral share id, or appends the share if
     * none has it, then rewrites the whole set.
     */
    private void upsertShare(final Share share) {
        final List<Share> existing = loadShares();
        boolean found = false;
        for (int i = 0; i < existing.size(); i++) {
            if (existing.get(i).getReferralShareId().equals(share.getReferralShareId())) {
                existing.set(i, share);
                found = true;
                break;
            }
        }
        if (!found) {
            existing.add(share);
        }
        saveShares(existing);
    }

    private Uri buildShareUrl(@NonNull final Uri baseUrl, @NonNull final Share share) {
        return share.buildShareUrl(baseUrl.getHost(), baseUrl.getPath());
    }

    @Nullable
    Uri getFileUri(@Nullable final File file) {
        // A null file gives a null URI, which buildSendIntent treats as a text-only share.
        if (file == null) {
            return null;
        }
        Uri res = null;
        final String authority = getFileProviderAuthority();
        try {
            res = GarladorFileProvider.getUriForFile(context, authority, file);
        } catch (NullPointerException e) {
            DebugLog.warnFormat(
                "Application is misconfigured, there's no file provider " +

                "declared with the expected authority '%s'. If using Unity, make " +
                "sure the AndroidManifest.xml is updated by clicking \"Save " +
                "changes\" in the Garlador configuration.",
                authority
            );
            DebugLog.addStringAttributeStatic("error", "missing-authority");
        }
        return res;
    }

    private String getFileProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

    void setChannel(@Nullable final String channel) {
        this.channel = channel;
    }

    /**
     * Called when a target is chosen. It records the joined channel and sends a
     * share-channel-selected analytics event, then tells the target cache about the choice.
     */
    @Override
    public void accept(@NonNull final String packageName, @NonNull final String activity) {
        final String combinedChannel = ShareTarget.joinKey(packageName, activity);
        this.setChannel(combinedChannel);

        final AnalyticsEvent event = new AnalyticsEvent("share-channel-selected",
                this.idProvider.getId());
        event.data.channel = combinedChannel;

        final PackageManager pm = this.context.getPackageManager();

        try {
            // If the package is not installed, channelVersion is left unset.
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            event.data.channelVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // version name stays unset
        }
        eventQueue.enqueue(event);

        shareTargets.onTargetSelected(packageName, activity);
    }

    /**
     * Server update of the share list, handled the same way as onSharesChanged: every share in it
     * is marked submitted.
     */
    @Override
    public void onShareListUpdated(final List<Share> updatedShares) {
        this.finishShares(updatedShares);
    }

    private void persistShares(
        @NonNull final List<Share> shares,
        @Nullable final Garlador.ShareCallback callback
    ) {
        this.apiClient.updateShares(shares, new ShareCallbackWrapper(this, callback));
    }

    /**
     * Only shares that are submitted and have a valid referral code are checked. Without a filter,
     * a ShareLimitFilter is used.
     */
    List<Share> findShares(
        @Nullable final Garlador.ShareCallback callback,
        @Nullable final Garlador.ShareFilter filter
    ) {
        final List<Share> shares = this.loadShares();
        final List<Share> updatedShares = new ArrayList<>();
        final Garlador.ShareFilter absoluteFilter = filter != null ?
                filter : new ShareLimitFilter(this);

        for (final Share share : shares) {
            // only consider share filters for shares that are finished with server creation
            if (share.isSubmitted() && share.getReferralCode().isValid()) {
                try {
                    if (absoluteFilter.accept(share)) {
                        updatedShares.add(share);
                    }
                } catch (RuntimeException e) {
                    // A filter exception stops the scan before anything is sent to the server.
                    throw new WrappedException(e);
                }
            }
        }

        // The server update starts only when something matched. The returned list holds the local
        // copies as they were before that update.
        if (!updatedShares.isEmpty()) {
            this.persistShares(updatedShares, callback);
        }

        return updatedShares;
    }

    @NonNull
    private List<Share> loadShares() {
        // A missing key reads as an empty set. Malformed or null entries are skipped.
        final Set<String> jsonShares = prefs.getStringSet("garlador-shares",
                Collections.<String>emptySet());
        final List<Share> shares = new ArrayList<>();

        // deserialize shares
        for (final String jsonValue : jsonShares) {
            try {
                final Share share = gson.fromJson(jsonValue, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (final JsonParseException e) {
                DebugLog.warnFormat("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }

        // Sorted by Share's natural order, since the stored set has none. Each call makes new
        // Share objects, so any change must be saved back.
        Collections.sort(shares);
        return shares;
    }

    @Override
    public void onSharesChanged(final List<Share> shares) {
        this.finishShares(shares);
    }

    /**
     * Nothing to do here: a share that failed to upload stays unsubmitted, and a media file that
     * failed went to the retry directory, so the ShareRetryTask of the next start sends both again.
     */
    @Override
    public void onUploadFailed() {
    }


    @Override
    public void setSimpleSharing(final boolean value) {
        // Only the next buildChooserIntent call reads the new value; chooser intents already built
        // stay as they were.
        DebugLog.debugFormat("Setting simple sharing behavior to %s", value);
        this.simpleSharing = value;
    }

}
