/*
 * Routes the program's log messages to five native sinks, one per severity (verbose, debug, info,
 * warning and error), through static wrappers that keep no state. Every public method is a single
 * forwarding call. Tagged forms pass the caller's tag, while untagged and plain forms pass an
 * empty tag. WithThrowable forms first join the message and the throwable's stack trace into one
 * string. Since nothing is stored on the Java side, the wrappers can be called from any thread in
 * any order once the native implementations are registered.
 */
package com.zf3.core;

import android.util.Log;

public class ZLog {
    /**
     * Fixed category names for callers to pass as the tag argument; no method here checks that a
     * tag is one of them, so any string is accepted and forwarded as is.
     */
    public static final String TAG_ACHIEVEMENTS = "Achievements";

    public static final String TAG_ADS              = "Ads";

    public static final String TAG_ANALYTICS        = "Analytics";

    public static final String TAG_BILLING          = "Billing";

    public static final String TAG_INPUT            = "Input";

    public static final String TAG_LIFECYCLE        = "Lifecycle";

    public static final String TAG_NETWORK          = "Network";

    public static final String TAG_NOTIFICATIONS    = "Notifications";

    public static final String TAG_PREFERENCES      = "Preferences";

    public static final String TAG_SOUND            = "Sound";

    public static final String TAG_THREADS          = "Threads";

    public static final String TAG_MEMORY           = "Memory";

    /**
     * The tag and message reach logInfo unchanged, so any formatting or truncation is left to the
     * caller or the native side.
     */
    public static void infoTagged(String tag, String message) {
        logInfo(tag, message);
    }

    /**
     * Message and trace are joined with one newline: message "Load failed" with an IOException
     * gives that line followed by the exception's class, text and stack frames. A null throwable
     * leaves nothing after the newline, and a null message becomes the text "null" through
     * String.format.
     */
    public static void infoTaggedWithThrowable(String tag, String message, Throwable throwable) {
        logInfo(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void verboseTagged(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void verboseTaggedWithThrowable(String tag, String message, Throwable throwable) {
        logVerbose(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void warningTagged(String tag, String message) {
        logWarning(tag, message);
    }

    public static void warningTaggedWithThrowable(String tag, String message, Throwable throwable) {
        logWarning(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    /**
     * The untagged forms pass an empty string as the tag instead of one of the TAG_ constants, at
     * whichever level the method name states.
     */
    public static void verboseUntagged(String message) {
        logVerbose("", message);
    }

    public static void verboseUntaggedWithThrowable(String message, Throwable throwable) {
        logVerbose("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    /**
     * Same body as warningPlain; the two names are interchangeable.
     */
    public static void warningUntagged(String message) {
        logWarning("", message);
    }

    /**
     * The Alt forms have the same bodies as their non-Alt counterparts (warningTaggedAlt matches
     * warningTagged), so either name produces the same call to the native sink.
     */
    public static void warningTaggedAlt(String tag, String message) {
        logWarning(tag, message);
    }

    public static void warningTaggedAltWithThrowable(String tag, String message, Throwable throwable) {
        logWarning(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void warningUntaggedWithThrowable(String message, Throwable throwable) {
        logWarning("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    /**
     * The Plain forms are likewise identical to the Untagged ones: an empty tag and the message
     * passed through.
     */
    public static void warningPlain(String message) {
        logWarning("", message);
    }

    public static void warningPlainWithThrowable(String message, Throwable throwable) {
        logWarning("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void debugUntagged(String message) {
        logDebug("", message);
    }

    public static void debugTagged(String tag, String message) {
        logDebug(tag, message);
    }

    public static void debugTaggedWithThrowable(String tag, String message, Throwable throwable) {
        logDebug(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void debugPlain(String message) {
        logDebug("", message);
    }

    public static void debugPlainWithThrowable(String message, Throwable throwable) {
        logDebug("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    /**
     * The error wrappers follow the same pattern as the other levels: a tag or an empty tag,
     * optionally with the stack trace appended after a newline.
     */
    public static void errorUntagged(String message) {
        logError("", message);
    }

    public static void errorTagged(String tag, String message) {
        logError(tag, message);
    }

    public static void errorTaggedWithThrowable(String tag, String message, Throwable throwable) {
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void errorUntaggedWithThrowable(String message, Throwable throwable) {
        logError("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void errorPlain(String message) {
        logError("", message);
    }

    public static void errorPlainWithThrowable(String message, Throwable throwable) {
        logError("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void infoUntagged(String message) {
        logInfo("", message);
    }

    public static void infoTaggedAlt(String tag, String message) {
        logInfo(tag, message);
    }

    public static void infoTaggedAltWithThrowable(String tag, String message, Throwable throwable) {
        logInfo(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void infoUntaggedWithThrowable(String message, Throwable throwable) {
        logInfo("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void infoPlain(String message) {
        logInfo("", message);
    }

    public static void infoPlainWithThrowable(String message, Throwable throwable) {
        logInfo("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void verbosePlain(String message) {
        logVerbose("", message);
    }

    /**
     * Identical to verboseTaggedWithThrowable, and verboseUntaggedAltWithThrowable below is
     * identical to verboseUntaggedWithThrowable.
     */
    public static void verboseTaggedAltWithThrowable(String tag, String message, Throwable throwable) {
        logVerbose(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void verboseUntaggedAltWithThrowable(String message, Throwable throwable) {
        logVerbose("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void debugTaggedAlt(String tag, String message) {
        logDebug(tag, message);
    }

    public static void debugTaggedAltWithThrowable(String tag, String message, Throwable throwable) {
        logDebug(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void errorTaggedAlt(String tag, String message) {
        logError(tag, message);
    }

    public static void errorTaggedAltWithThrowable(String tag, String message, Throwable throwable) {
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void debugUntaggedWithThrowable(String message, Throwable throwable) {
        logDebug("", String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    public static void verboseTaggedAlt(String tag, String message) {
        logVerbose(tag, message);
    }

    /**
     * The five sinks are private and native, so every entry passes through the wrappers above. A
     * call made before the native implementation is registered throws UnsatisfiedLinkError from
     * the wrapper.
     */
    private static native void logVerbose(String tag, String message);

    private static native void logDebug(String tag, String message);

    private static native void logInfo(String tag, String message);

    private static native void logWarning(String tag, String message);

    private static native void logError(String tag, String message);
}
