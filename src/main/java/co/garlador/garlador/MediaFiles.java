/*
 * Manages on-disk storage and helper utilities for recordings and shares. Everything lives under
 * one fixed folder in the app's files dir: each recording gets a subfolder named by the MD5 hex of
 * its id, holding recordingState.json and its media. Share images and GIF upload copies use file
 * names built from the sanitized app label. buildShareUri builds share links, and
 * normalizeShareUri splits a target link into its remaining path and its _m id. Failures are
 * logged and returned as null or false rather than thrown, so callers must check results.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaFiles {

    /**
     * Gson type token reused for every state file read, so each read yields a HashMap<String,
     * Object>.
     */
    private static final Type stateMapType = new StateMapType().getType();
    /**
     * Used with find(), so it accepts any value containing eight of these characters in a row, not
     * only values of exactly eight characters.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches query strings made only of an optional utm_source and an optional utm_medium, in
     * that order, including the empty string.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * One shared handler, installed on every background thread that createHandler starts.
     */
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new UncaughtHandler();

    MediaFiles() {}

    /**
     * Truncates toward zero, then rounds up to the next multiple of 16 for non-negative input:
     * 100.7 becomes 100, remainder 4, result 112; 96 stays 96.
     */
    static int alignTo16(double x) {
        int intX = (int) x;
        int remainder = intX % 16;
        return remainder == 0 ? intX : intX - remainder + 16;
    }

    /**
     * Returns the hashed per-id folder without creating it, unlike getOrCreateRecordingDir.
     */
    public static File getRecordingDir(Context context, String recordingId) {
        return getHashedFile(context, recordingId, false);
    }

    /**
     * Sums file lengths recursively; a path that is not a directory or cannot be listed gives null
     * from listFiles and counts as 0.
     */
    static long getDirectorySize(File dir) {
        File[] files = dir.listFiles();
        long size = 0;
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            size += file.isFile() ? file.length() : getDirectorySize(file);
        }
        return size;
    }

    public static File getRetryDir(Context context) {
        File dir = new File(context.getFilesDir(), "Garlador-Retry");
        // Make sure the folder is created
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Returned even when mkdirs failed; callers that need the folder must check exists().
        return dir;
    }

    /**
     *
     * Creates a {@link Handler} whose thread has an uncaught exception handler.
     *
     * @param name Name of the background thread, which gets the prefix "Garlador".
     * @return The created {@link Handler}, bound to the background thread.
     */
    @NonNull
    public static Handler createHandler(@NonNull String name) {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        HandlerThread handlerThread = new HandlerThread("Garlador" + name);
        handlerThread.start();
        // The looper thread is the HandlerThread itself, so exceptions thrown by posted tasks
        // reach uncaughtHandler.
        handlerThread.getLooper().getThread().setUncaughtExceptionHandler(
                uncaughtHandler
        );
        return new Handler(handlerThread.getLooper());
    }

    private static File copyFallbackAsset(Context context, String path) {
        File result = null;
        InputStream io = null;
        AssetManager assets = context.getAssets();
        try {
            io = assets.open(path);
            // The copy is named after the sanitized app label plus the asset's extension, so every
            // call overwrites the same file; an asset path with no extension gives a name without
            // one.
            File destination = getAppFile(context, extensionOf(path));
            // copyStreamToFile closes io itself and returns null on failure, which this method
            // passes on.
            result = copyStreamToFile(io, destination);
        } catch (IOException e) {
            DebugLog.warnFormat(
                    "Failed to get shareable copy of fallback image, " +
                            "got %s (traceback: %s)",
                    e.getMessage(), DebugLog.stackTraceToString(e));
        } finally {
            closeQuietly(io);
        }
        return result;
    }

    @Nullable
    static Handler createCallbackHandler(String name) {
        @Nullable Handler handler;

        try {
            // By default Handlers are linked to the thread in which they are created.
            handler = new Handler();
        } catch (RuntimeException e) {

            // A Handler built with no arguments needs a Looper on the current thread; on a thread
            // without one the constructor throws, and null tells callers no thread-bound handler
            // exists.
            DebugLog.warnFormat("Your %s callbacks won't be called on " +
                    "the same thread that they " +
                    "were set on. Use a HandlerThread if you need your callbacks to " +
                    "be called on the same thread.", name);
            handler = null;
        }

        return handler;
    }

    static Uri buildShareUri(String path, Resources resources) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https");

        String authority = null;

        // Reading from R can fail with NoClassDefFoundError when the resource class is
        // unavailable, leaving the default host in place.
        try {
            authority = resources.getString(R.string.garlador_base_url_host);
        } catch (NoClassDefFoundError e) {
            // Resources not found
        }

        // With no configured host the link uses https, the mgcl.co host and the given path
        // unchanged.
        if(authority == null || authority.isEmpty()) {
            authority = "mgcl.co";
        }

        builder.authority(authority);

        // For any other host the configured path replaces the path argument; if reading it fails,
        // the argument stays.
        if(!"mgcl.co".equalsIgnoreCase(authority)) {
            try {
                path = resources.getString(R.string.garlador_base_url_path);
            } catch (NoClassDefFoundError e) {
                // resources not found
            }
        }

        builder.path(path);

        return builder.build();
    }

    @NonNull
    public static OutputStreamWriter openUtf8Writer(@NonNull File file) throws FileNotFoundException {
        // The caller owns the returned writer and must close it; an unwritable file or missing
        // parent folder throws FileNotFoundException.
        return new OutputStreamWriter(
                new FileOutputStream(file),
                StandardCharsets.UTF_8
        );
    }

    @Nullable
    static String extensionOf(@NonNull String path) {
        // Examples: "a/b.png" gives "png"; "a.b/c" gives null because the last dot is in a folder
        // name; "clip." and "clip" give null.
        int dotIndex = path.lastIndexOf(".");
        if (
                dotIndex == -1 ||
                        dotIndex == path.length() - 1 ||
                        dotIndex < path.lastIndexOf("/")
                ) {
            return null;
        }

        return path.substring(dotIndex + 1);
    }

    public static File getRecordingStateFile(Context context, String recordingId) {
        // Creates the recording's hashed folder as a side effect before naming the state file
        // inside it.
        return getStateFile(getOrCreateRecordingDir(context, recordingId));
    }

    public static File getUploadDir(Context context) {
        File uploadDir = new File(context.getFilesDir(), "Garlador-Upload");
        // Make sure the folder is created
        //noinspection ResultOfMethodCallIgnored
        uploadDir.mkdirs();

        return uploadDir;
    }

    public static String getAppName(Context context) {
        String appName;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // A labelRes of 0 means the label is a plain string in nonLocalizedLabel; if that is
            // null, the NullPointerException is caught below and the fixed default name is used.
            int stringId = applicationInfo.labelRes;
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() :
                    context.getString(stringId);
        } catch(RuntimeException e) {
            appName = "Garlador";
        }

        return appName;
    }

    private static File getAppPngFile(Context context) {
        // Shared by saveBitmapAsPng, so every decoded share image overwrites the same app-named
        // PNG.
        return getAppFile(context, "png");
    }

    /**
     * Normalizes a target {@link Uri} according to the share {@link Uri}
     * used to create the share.
     *
     * <p>Opaque target URIs are rejected.
     *
     * <p>For <b>http</b> and <b>https</b> targets the host must be the host of
     * <b>shareUri</b> or mgcl.co, and the target path must start with the path
     * segments of <b>shareUri</b>. The remaining segments are kept. A target on
     * mgcl.co for a share on another host only drops its first path segment.
     *
     * <p>For any other scheme the <b>_m</b> query parameter must contain an
     * eight character identifier, and the whole target path is kept.
     *
     * @param shareUri The original short share URL.
     * @param targetUri The target URI to resolve into destructuring parts.
     *
     * @return The remaining path with query and fragment, without the <b>_m</b>
     *         parameter, paired with the value of <b>_m</b>, or null if the
     *         target does not match.
     * */
    @Nullable
    static StringPair normalizeShareUri(@NonNull Uri shareUri, @NonNull Uri targetUri) {
        if (targetUri.isOpaque()) {
            //The part must be hierarchical (otherwise it would not parse the segments out!)
            return null;
        }

        // Web links are matched by host and path prefix; any other scheme, such as a custom app
        // scheme, is accepted only through its _m id.
        String scheme = targetUri.getScheme();

        List<String> matchedSegments;
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            matchedSegments = MediaFiles.matchPathSegments(shareUri, targetUri);
        } else {
            matchedSegments = MediaFiles.extractMatchedSegments(shareUri, targetUri);
        }

        // null from either matcher means the target is not a link for this share.
        if (matchedSegments == null) {
            return null;
        }

        //Replay the matched segments as a path
        StringBuilder path = new StringBuilder();
        // Example: share path /s and target path /s/foo/bar/ on the same host leave foo and bar,
        // rebuilt as "/foo/bar/" with the trailing slash kept.
        if (!matchedSegments.isEmpty()) {
            for (String match : matchedSegments) {
                path.append("/");
                path.append(match);
            }
            //Take ending slashes into account
            if (targetUri.getPath().endsWith("/")) {
                path.append("/");
            }
        } else {
            // With no segments left, the path is just the root slash.
            path.append("/");
        }

        String query = targetUri.getQuery();

        if (query != null) {
            path.append("?");
            path.append(query);
        }

        String fragment = targetUri.getFragment();

        if (fragment != null) {
            path.append("#");
            path.append(fragment);
        }

        //Remove reserved fields
        String packedPath = path.toString();
        // Drops the first _m parameter with its leading ? or &, so "/p?x=1&_m=abcdefgh#t" becomes
        // "/p?x=1#t"; if _m came first, as in "/p?_m=abcdefgh&x=1", the next step turns the
        // now-leading & into ?, giving "/p?x=1".
        packedPath = packedPath.replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "");
        //Move first Query and remove leading &
        packedPath = packedPath.replaceFirst("^([^?]*)&", "$1?");

        //Extract the reserved field '_m'
        String reservedQueryValue = targetUri.getQueryParameter("_m");

        // The _m value comes from the parsed target, so it is null when the target has no _m
        // parameter.
        return new StringPair(packedPath, reservedQueryValue);
    }

    public static String getTimestamp() {
        // Formats now() with Iso8601DateFormat.
        return MediaFiles.formatDate(MediaFiles.now());
    }

    public static String sanitizeFileName(String s) {
        // Replace illegal characters with dashes,
        // and then remove leading and trailing dashes and whitespace.
        String sanitized = Normalizer.normalize(s, Normalizer.Form.NFD).
                replaceAll("[^\\p{ASCII}]", "").
                replaceAll(": ", " - ").
                replaceAll("'", "").
                replaceAll("[^a-zA-Z0-9-_., &]+", "-").
                replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        // Example: "Café: It's On!" loses the accent mark, turns ": " into " - ", drops the
        // apostrophe, turns "!" into "-" and trims it, giving "Cafe - Its On".
        if (sanitized.length() > 0) {
            return sanitized;
        }
        // If nothing is left, the name becomes "Garlador".
        return "Garlador";
    }

    @NonNull
    private static File getAppFile(Context context, @Nullable String extension) {
        // Every call with the same extension yields the same path in the shared folder, so later
        // writes replace earlier ones.
        final String appName = sanitizeFileName(getAppName(context));

        String fileName = appName + (extension != null ? "." + extension : "");

        return new File(getGarladorDir(context), fileName);
    }

    static String getFileExtension(File file) {
        // The name must contain a dot; the result keeps it, so "clip.gif" gives ".gif".
        return file.getName().substring(file.getName().lastIndexOf("."));
    }

    /**
     * Safely deletes a file or directory from the file system.
     *
     * @param file The file or directory to delete.
     * @return true if it is known to be gone from the file system (deleted or never there).
     */
    static boolean deleteFile(File file) {
        // On API 26 and up, deleteIfExists treats an absent file as success but throws for a
        // non-empty directory, which returns false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.deleteIfExists(Paths.get(file.getPath()));
                return true;
            } catch (IOException e) {
                DebugLog.debugFormat("Unable to delete file: %s\n%s\n%s",
                        file.getAbsolutePath(), e.getMessage(), DebugLog.stackTraceToString(e));
                return false;
            }
        } else if (!file.exists() || file.delete()) {
            // Before API 26, success means the file was already gone or File.delete removed it; a
            // non-empty directory is not removed.
            return true;
        }
        DebugLog.debugFormat("Unable to delete file: %s", file.getAbsolutePath());
        return false;
    }

    public static File getGarladorDir(Context context) {
        // Root for all recording folders, state files and share images; mkdirs runs on every call,
        // so a removed folder is recreated.
        File recordDir = new File(context.getFilesDir(), "Garlador");
        // Make sure the folder is created
        //noinspection ResultOfMethodCallIgnored
        recordDir.mkdirs();

        return recordDir;
    }

    private static List<String> matchPathSegments(@NonNull Uri shareUri, @NonNull Uri targetUri) {
        List<String> shareSegments = shareUri.getPathSegments();
        List<String> targetSegments = targetUri.getPathSegments();

        // This length check also keeps the loop below from reading past the end of the target
        // segments.
        if (targetSegments.size() < shareSegments.size()) {
            // The target path is shorter than the share path.
            return null;
        }

        String targetHost = targetUri.getHost();

        if (targetHost == null) {
            //No host, out of scope.
            return null;
        }

        // Only the share's own host or mgcl.co is accepted, ignoring case.
        if (!targetHost.equalsIgnoreCase(shareUri.getHost())
                && !targetHost.equalsIgnoreCase("mgcl.co")) {
            //Host mismatch, out of scope.
            return null;
        }

        int matchIndex = 0;

        // Counts how many leading share segments the target repeats exactly, stopping at the first
        // difference.
        for (; matchIndex < shareSegments.size(); matchIndex++) {

            String segment = shareSegments.get(matchIndex);
            String matchingSegment = targetSegments.get(matchIndex);

            if (!segment.equals(matchingSegment)) {
                break;
            }
        }

        // On mgcl.co for a share on another host, exactly one segment is dropped whatever matched:
        // target path /abc/foo leaves foo.
        if (targetHost.equalsIgnoreCase("mgcl.co")
                && !shareUri.getHost().equalsIgnoreCase("mgcl.co")) {
            // A link on mgcl.co for a share on another host only drops its first segment.
            matchIndex = 1;
        } else if (matchIndex != shareSegments.size()) {
            // Otherwise the entire share path must have been matched.
            return null;
        }

        //return unprocessed segments.
        return targetSegments.subList(matchIndex, targetSegments.size());
    }

    private static List<String> extractMatchedSegments(
            @NonNull Uri shareUri,
            @NonNull Uri targetUri) {

        // Only the _m id is checked here; host and path are not compared with the share link.
        String targetShareId = targetUri.getQueryParameter("_m");

        if (targetShareId == null) {
            return null;
        }

        Matcher matcher = MediaFiles.idPattern.matcher(targetShareId);

        // Example: "abcdefgh12" passes because find locates eight valid characters inside it;
        // "abc" fails.
        if (!matcher.find()) {
            return null;
        }

        // All segments are kept, so the full target path is rebuilt.
        return targetUri.getPathSegments();
    }

    public static File getStateFile(File recordingDir) {
        // Fixed name inside each recording folder; deleteCompletedRecordings reads it to decide
        // whether a recording is finished.
        return new File(recordingDir, "recordingState.json");
    }

    static boolean isNotUtmOnly(String query) {
        // Returns false for null, "", "utm_source=a", "utm_source=a&utm_medium=b" or "&"; "x=1"
        // and "utm_medium=b&utm_source=a" return true, since the order matters.
        return query != null && !query.isEmpty() && !utmPattern.matcher(query).matches();
    }

    /*
     * Decodes the image of a drawable resource id and saves it as a PNG file,
     * so it can be shared. Returns null on failure.
     * */
    private static File copyDrawableToShareable(
            Context context,
            @DrawableRes int drawableRes) {
        File result = null;
        InputStream io = null;

        // Addresses the drawable as an android.resource URI so the content resolver can open its
        // raw bytes.
        final Uri uri = Uri.parse(MediaFiles.getResourceUri(drawableRes, context));
        try {
            io = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, which is turned into an IOException so the shared
            // warning path handles it.
            if (io == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            result = MediaFiles.saveBitmapAsPng(io, context);
        } catch (IOException e) {
            DebugLog.warnFormat(
                    "Failed to get shareable copy of fallback image, " +
                            "got %s (traceback: %s)",
                    e.getMessage(), DebugLog.stackTraceToString(e));
        } finally {
            closeQuietly(io);
        }
        return result;
    }

    public static void deleteCompletedRecordings(Context context) {
        // Each listed entry is treated as a recording folder whose state file decides whether it
        // is deleted.
        File[] recordingDirs = MediaFiles.getGarladorDir(context).
                listFiles(new RecordingFileFilter());
        if (recordingDirs == null || recordingDirs.length == 0) {
            return;
        }
        Gson gson = new Gson();
        for (File recordingDir : recordingDirs) {
            // Check if the recording is finished.
            File stateFile = getStateFile(recordingDir);
            JsonReader reader = null;
            try {
                reader = new JsonReader(
                        openUtf8Reader(stateFile)
                );
                // The cast is unchecked because the map type is only known at runtime through
                // stateMapType.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> state =
                        (HashMap<String, Object>) gson.fromJson(
                                reader,
                                stateMapType
                        );
                // An empty state file makes fromJson return null, so that folder is deleted just
                // like one whose state has dateFinished.
                if (
                        state == null ||
                                state.containsKey("dateFinished")
                ) {
                    // The recording is finished, or there is no recording state.
                    MediaFiles.deleteAndLogCount(recordingDir);
                }
            } catch (FileNotFoundException e) {
                // A folder without a state file is kept, since its state is unknown.
                DebugLog.debugFormat("Skipping deletion of %s due to missing state file",
                        recordingDir.getPath());
            } catch (JsonParseException e) {
                // Unparseable state also keeps the folder.
                DebugLog.debugFormat("Failed to delete completed recording in %s: %s",
                        recordingDir.getPath(), DebugLog.stackTraceToString(e));
            } finally {
                closeQuietly(reader);
            }
        }
    }

    public static void deleteAndLogCount(File dir) {
        // Deletes the whole directory tree, then records as deleteCount the number of removed
        // entries, or -1 if the top directory cannot be listed.
        DebugLog.addIntAttributeStatic("deleteCount", MediaFiles.deleteRecursively(dir));
    }

    /*
     * Gets the fallback image file defined in the share config, if any.
     *
     * @param context   Context for whatever is needed.
     * @param config    The config.
     *
     * @return          The file holding the fallback image to share, or null if none is found.
     * */
    @Nullable
    public static File getFallbackImageFile(
            @NonNull Context context,
            @NonNull ImmutableShareConfig config) {
        int fallbackImage = config.getFallbackImage();
        String fallbackImageAsset = config.getFallbackImageAsset();

        // A drawable id wins over an asset path when both are set; 0 means no drawable.
        if (fallbackImage != 0) {
            return MediaFiles.copyDrawableToShareable(context,
                    fallbackImage);
        } else if (fallbackImageAsset != null) {
            return MediaFiles.copyFallbackAsset(context,
                    fallbackImageAsset);
        }
        return null;
    }

    @NonNull
    public static byte[] toUtf8Bytes(@NonNull String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    /*
     * Copies the given GIF file to the upload directory.
     *
     * @param context Context for whatever is needed.
     * @param gif The GIF file.
     * @return The copy of the GIF file in the upload directory, or null if it cannot be copied.
     */
    @Nullable
    public static File copyGifToUpload(@NonNull final Context context, @NonNull File gif) {
        File output = null;

        // Missing and zero-length files are refused before any folder is touched.
        if (gif.exists() && gif.length() != 0) {
            final File uploadDir = MediaFiles.getUploadDir(context);
            // mkdirs in getUploadDir is unchecked, so existence is tested here.
            if (!uploadDir.exists()) {
                DebugLog.logLine("Unable to create upload directory for GIFs");
                return null;
            }

            FileInputStream input = null;
            try {
                input = new FileInputStream(gif);
            } catch (FileNotFoundException e) {
                DebugLog.debugFormat("A FileNotFoundException occurred: %s",
                        DebugLog.stackTraceToString(e));
                return null;
            }

            final String fileExt = getFileExtension(gif);
            // Inserts the current time in milliseconds before the extension to keep copies apart:
            // "clip.gif" at time 123 becomes "clip-123.gif".
            String fileName = gif.getName().replace(fileExt, "-" +
                    System.currentTimeMillis() + fileExt);
            final File targetFile = new File(uploadDir, fileName);

            // copyStreamToFile closes input as well, so no close is needed here.
            output = MediaFiles.copyStreamToFile(input, targetFile);

            // A copy whose length differs from the source counts as failed; the written file is
            // not removed.
            if (output == null || output.length() != gif.length()) {
                output = null;
            }
        } else {
            DebugLog.logLine("Refusing to copy non-existent or empty file");
        }

        return output;
    }

    public static File getOrCreateRecordingDir(Context context, String recordingId) {
        return getHashedFile(context, recordingId, true);
    }

    @NonNull
    static File getRecordingMediaFile(
            Context context,
            String recordingId,
            @Nullable String fileId,
            String extension,
            boolean temporary) {

        // Layout: the hashed recording folder, an optional subfolder named by fileId, then
        // the app-named file.
        File recordingMediaDir = getOrCreateRecordingDir(context, recordingId);

        // Create any supplementary sub-folder.
        if (fileId != null) {
            recordingMediaDir = new File(recordingMediaDir, fileId);
            if (!recordingMediaDir.exists()) {
                if (!recordingMediaDir.mkdirs()) {
                    DebugLog.warnFormat(
                            "Unable to create recording media directory.");
                }
            }
        }

        String fileName = sanitizeFileName(getAppName(context));
        String suffix = temporary ? "-temp" : "";

        // extension is appended as given, so it must include its dot: app name "Game", ".gif" and
        // temporary give "Game-temp.gif".
        return new File(recordingMediaDir,
                fileName + suffix + extension);
    }

    private static File getHashedFile(
            Context context,
            String input,
            boolean makeDir) {
        final File recordDir = getGarladorDir(context);
        // The 32-digit hex digest gives each id a fixed-length folder name, and the same id always
        // maps to the same folder.
        final String hash = md5Hex(input);
        final File dir = new File(recordDir, hash);
        if (makeDir) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Saves the input image stream as a PNG file, so it can be sent elsewhere.
     *
     * @param imageStream  The input stream.
     * @param context       Context for whatever is needed.
     *
     * @return              The PNG file holding the input, or null if the stream is unusable.
     */
    @Nullable
    public static File saveBitmapAsPng(@NonNull InputStream imageStream, @NonNull Context context) {
        File file = MediaFiles.getAppPngFile(context);
        // The input stream is not closed here; the caller owns it. decodeStream returns null for
        // data it cannot decode.
        Bitmap bitmapImage = BitmapFactory.decodeStream(imageStream);
        if (bitmapImage == null) {
            DebugLog.addStringAttributeStatic("error", "Unable to decode bitmap stream");
            return null;
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);

            if (!bitmapImage.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, outputStream)) {
                return null;
            }
        } catch (IOException e) {
            DebugLog.logThrowableStatic(e);
            return null;
        } finally {
            closeQuietly(outputStream);
        }

        return file;
    }

    @Nullable
    static public File copyStreamToFile(@NonNull InputStream content, @NonNull File file) {
        FileOutputStream output = null;
        File result = null;
        try {
            output = new FileOutputStream(file);
            // Copies in chunks of up to 8096 bytes until read returns -1.
            byte[] buffer = new byte[8096];
            int count;
            while ((count = content.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.flush();
            // result is set only after the full copy and flush, so any IOException yields null;
            // bytes already written stay in the file.
            result = file;
        } catch (IOException e) {
            DebugLog.logThrowableStatic(e);
        } finally {
            // Both streams are always closed here, including the caller's input stream.
            closeQuietly(content);
            closeQuietly(output);
        }

        return result;
    }

    /**
     * Creates a reader with UTF-8 encoding for the given {@code file}.
     * @param file The file to read.
     * @return {@link InputStreamReader} bound to the given {@code file} with UTF-8 encoding.
     * @throws FileNotFoundException if the file does not exist.
     */
    @NonNull
    public static InputStreamReader openUtf8Reader(@NonNull File file)
            throws FileNotFoundException {
        // The caller owns the returned reader and must close it.
        return new InputStreamReader(
                new FileInputStream(file),
                StandardCharsets.UTF_8
        );
    }

    public static String randomId(int length) {
        // 64 symbols, each chosen uniformly by nextInt(N); an eight-character id from here matches
        // idPattern, and length 0 gives "".
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        final int N = alphabet.length();

        Random r = new SecureRandom();

        char[] b = new char[length];
        for (int i = 0; i < length; i++) {
            b[i] = alphabet.charAt(r.nextInt(N));
        }

        return new String(b);
    }

    public static String getResourceUri(int id, Context context) {
        return  ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getPackageName() + File.separator + id;
    }

    @NonNull
    public static String joinWithSeparator(@Nullable Iterable<String> tokens, @NonNull String separator) {
        if (tokens == null) {
            return "";
        }
        // sep is empty for the first token, so separators fall only between tokens: a, b, c with
        // "," give "a,b,c"; an empty iterable gives "".
        String sep = "";
        StringBuilder output = new StringBuilder();
        for (String token : tokens) {
            output.append(sep);
            output.append(token);
            sep = separator;
        }

        return output.toString();
    }

    public static String md5Hex(String text) {
        try {
            byte[] bytes = MediaFiles.toUtf8Bytes(text);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the digest non-negative, and %032X pads with zeros to 32 uppercase
            // hex digits, so digests starting with zero bytes keep their length.
            return String.format("%032X", new BigInteger(1, md.digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    @Nullable
    public static String formatDate(@Nullable Date date) {
        // null passes through as null.
        if (date == null) {
            return null;
        }
        return new Iso8601DateFormat().formatIso8601(date);
    }

    public static Date now() {
        // Uses HawkSigner.getNowMs as the clock, so timestamps from getTimestamp share its time
        // source.
        return new Date(HawkSigner.getNowMs());
    }

    static List<File> sortFiles(List<File> files, boolean newestFirst) {
        // Sorts the given list in place and returns that same list, so the list must be mutable.
        Collections.sort(files, new FileOrderComparator(newestFirst));
        return files;
    }

    static void postToHandler(@NonNull AppCallback listener, @NonNull Runnable r) {
        // Without a callback handler the runnable runs at once on the calling thread; otherwise it
        // is queued.
        final Handler handler = AppCallback.callbackHandler.get();
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    static void closeQuietly(@Nullable Closeable closeable) {
        // null is allowed so finally blocks can pass streams that were never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Close failures are logged and swallowed so cleanup never throws.
            DebugLog.debugFormat("An exception occurred while closing: %s", DebugLog.stackTraceToString(e));
        }
    }

    // Returns the number of deleted files, or -1 if a directory can't be listed.
    static int deleteRecursively(File file) {
        int numberOfFilesDeleted = 0;

        // Children are removed first because File.delete cannot remove a non-empty directory.
        if(file.isDirectory()) {
            File[] children = file.listFiles();

            if(children == null) {
                return -1;
            }

            for(File child: children) {
                int success = MediaFiles.deleteRecursively(child);
                // A child folder that cannot be listed adds 0 rather than lowering the total.
                if(success < 0) {
                    success = 0;
                }
                numberOfFilesDeleted += success;
            }
        }

        // The entry itself counts too: a folder holding two files gives 3.
        if (file.delete()) {
            ++numberOfFilesDeleted;
        }

        return numberOfFilesDeleted;
    }

}
