/*
 * Collects diagnostics through one process-wide instance. It keeps per-thread stacks of timed
 * actions, sampled at separate medium, high and low rates, plus ring buffers of timestamped log
 * lines and action descriptions, and device details. Every static entry point delegates to
 * INSTANCE. An action opened through startAction gathers attributes on the calling thread until
 * popAction closes it and moves it into actionBuffer, which buildDebugReport drains. Reported
 * throwables become a payload carrying both traces and go to the debug sink, or are held as a
 * single pending report until setDebugSink is called. Until init loads the persisted rates they
 * stay 0, so nothing is sampled unless debugging is on.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.AnyThread;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Debug logging and instrumentation.
 *
 * Log lines and traced actions are kept in ring buffers,
 * prefixed with timestamps, and submitted with debug reports.
 */
class DebugLog {
    /**
     * Shared generator for sampling on API levels below N, where ThreadLocalRandom is not used.
     */
    private static final Random random = new Random();

    /**
     * When true, medium, high and low sampling is forced to a rate of 1, closed actions are also
     * written to logcat and callTrace, and logDebugLine records lines.
     */
    private static volatile boolean debugEnabled = false;

    /**
     * Single instance that every static entry point delegates to.
     */
    static final DebugLog INSTANCE = new DebugLog();
    /**
     * Loaded from the native layer on the first buildDeviceInfo call. cpuFlagsLoaded keeps that to
     * one native query even when the result is null.
     */
    private String cpuFlags;
    private boolean cpuFlagsLoaded;

    /**
     * Destination for reports. It is volatile so that a sink set on one thread is seen by
     * reporting threads, and it is null until setDebugSink runs.
     */
    private volatile DebugSink debugSink;
    /**
     * Guards pendingReport between the reporting path and setDebugSink.
     */
    private final Object pendingLock = new Object();

    /**
     * Pending exception report, kept until a debug sink
     * has been set.
     */
    private Map<String, Object> pendingReport;

    /**
     * Sampling rates for medium, high and low actions. 0 disables sampling, 1 traces every action,
     * and N traces about one in N. They are volatile because setters and startAction may run on
     * different threads.
     */
    private volatile int instrumentationRate = 0;
    private volatile int hfInstrumentationRate = 0;
    private volatile int lfInstrumentationRate = 0;

    /**
     * Each buffer holds 50 entries and is guarded by synchronizing on itself. logTrace holds
     * timestamped log lines and callTrace holds descriptions of closed actions.
     */
    private final RingBuffer<String> logTrace = new RingBuffer<>(50);
    private final RingBuffer<String> callTrace = new RingBuffer<>(50);
    /**
     * Closed actions waiting for the next debug report, guarded by this instance's monitor in
     * popAction and drainActions.
     */
    private final RingBuffer<TimedAction> actionBuffer = new RingBuffer<>(50);
    /**
     * Per-thread stack of open actions, so nested actions on one thread close innermost first and
     * a thread never sees another thread's actions.
     */
    private final ThreadLocal<Stack<TimedAction>> actionStack = new ActionStackFactory(this);

    /**
     * Filled by init. Both stay null before init, and installerPackage also stays null when the
     * package manager reports no installer.
     */
    private static @Nullable String installerPackage;
    private static String packageName;

    @Nullable
    static Map<String, Object> getDebugReport() {
        // Returns null when no action has closed since the last drain, because buildDebugReport
        // empties actionBuffer.
        return INSTANCE.buildDebugReport();
    }

    /**
     * Returns the innermost action of the current thread
     * without removing it from the stack.
     */
    @Nullable
    static TimedAction currentAction() {
        // Reads only the calling thread's stack, so an action opened on another thread is never
        // returned.
        Stack<TimedAction> stack = INSTANCE.actionStack.get();
        if (stack.empty()) {
            return null;
        }
        return stack.peek();
    }

    @AnyThread
    static void finishAction() {
        // Closes the innermost open action on this thread, or does nothing if none is open.
        INSTANCE.popAction();
    }

    /**
     * Moves every buffered action into a new list and leaves the buffer empty, so each action is
     * reported once. The lock keeps popAction from adding while the buffer is drained.
     */
    @NonNull synchronized List<TimedAction> drainActions() {
        List<TimedAction> actions = new ArrayList<>(actionBuffer.size());
        while (!actionBuffer.isEmpty()) {
            actions.add(actionBuffer.remove());
        }
        return actions;
    }

    @AnyThread @Nullable TimedAction popAction() {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return null;
        }

        // After this pop, attribute calls on this thread go to the parent action, if there is one.
        TimedAction action = stack.pop();
        action.stop();

        // In debug mode the closed action is also written to logcat and callTrace.
        if (debugEnabled) {
            recordAction(action);
        }

        // The date is stamped after recordAction, so the logged description does not include it.
        action.values.put("date", MediaFiles.formatDate(new Date(HawkSigner.getNowMs())));

        synchronized (this) {
            // Closed actions are buffered regardless of debug mode. Only the sampling in
            // startAction decides whether an action exists at all.
            actionBuffer.add(action);
        }

        return action;
    }

    @Nullable Map<String, Object> buildDebugReport() {
        // Draining means a second call made right after this one returns null.
        List<TimedAction> actions = drainActions();
        // No instrumented actions yet? Don't send a debug report.
        if (actions.isEmpty()) {
            return null;
        }
        Map<String, Object> report = new HashMap<>();
        // The report has two keys: "context" holds the device details and "data" holds the list of
        // closed actions.
        report.put("context", buildDeviceInfo());
        report.put("data", actions);
        return report;
    }

    private Map<String, Object> buildDeviceInfo() {
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("hardware", Build.MODEL);
        deviceInfo.put("os", Build.VERSION.RELEASE);
        deviceInfo.put("vendor", Build.MANUFACTURER);
        deviceInfo.put("platform", "Android");
        deviceInfo.put("sdkVersion", "5.0.4");

        if (!cpuFlagsLoaded) {
            cpuFlags = JNI.getBridge().getCpuFlags();
            cpuFlagsLoaded = true;
        }
        if (cpuFlags != null) {
            deviceInfo.put("cpuFlags", cpuFlags);
        }

        // The abi key is left out when the device lists no ABI.
        String abi = primaryAbi();
        if (abi != null) {
            deviceInfo.put("abi", abi);
        }

        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            deviceInfo.put("bigEndian", true);
        }

        return deviceInfo;
    }

    /**
     * Each static setter persists the new rate and applies it at once; see
     * storeInstrumentationRate.
     */
    static void setInstrumentationRate(int instrumentationRate) {
        INSTANCE.storeInstrumentationRate(instrumentationRate);
    }

    static void setHfInstrumentationRate(int hfInstrumentationRate) {
        INSTANCE.storeHfInstrumentationRate(hfInstrumentationRate);
    }

    static void setLfInstrumentationRate(int lfInstrumentationRate) {
        INSTANCE.storeLfInstrumentationRate(lfInstrumentationRate);
    }

    @AnyThread
    static void logQueueWait(long queueStartTs) {
        // queueStartTs must come from System.nanoTime. The wait is stored in milliseconds as
        // queueWaitMs on the current action.
        addElapsedTime("queueWaitMs", queueStartTs);
    }

    private void loadInstrumentationRates(@NonNull Context context) {
        // Missing keys default to 0, so an app with no stored rates samples nothing until a rate
        // is set or debugging is turned on.
        SharedPreferences preferences = DependencyManager.initialize(context).getPreferences();
        instrumentationRate = preferences.getInt("Debugger.instrumentationRate", 0);
        hfInstrumentationRate = preferences.getInt("Debugger.hfInstrumentationRate", 0);
        lfInstrumentationRate = preferences.getInt("Debugger.lfInstrumentationRate", 0);
    }

    private void storeHfInstrumentationRate(int newRate) {
        try {
            // Preferences are written only when the value changes, and apply() commits them
            // asynchronously.
            if (hfInstrumentationRate != newRate) {
                DependencyManager.getInstance()
                        .getPreferences()
                        .edit()
                        .putInt("Debugger.hfInstrumentationRate", newRate)
                        .apply();
            }
        } catch (RuntimeException e) {
            reportThrowable(e);
        }

        // The field is updated even if persisting threw, so the new rate applies in this process
        // but may not survive a restart.
        hfInstrumentationRate = newRate;
    }

    private void storeLfInstrumentationRate(int newRate) {
        try {
            // Follows the same persist-if-changed rule as the high-frequency setter.
            if (lfInstrumentationRate != newRate) {
                DependencyManager.getInstance()
                        .getPreferences()
                        .edit()
                        .putInt("Debugger.lfInstrumentationRate", newRate)
                        .apply();
            }
        } catch (RuntimeException e) {
            reportThrowable(e);
        }

        lfInstrumentationRate = newRate;
    }

    void storeInstrumentationRate(int newRate) {
        try {
            // Follows the same persist-if-changed rule, and the field is set afterwards whatever
            // the outcome.
            if (instrumentationRate != newRate) {
                DependencyManager.getInstance()
                        .getPreferences()
                        .edit()
                        .putInt("Debugger.instrumentationRate", newRate)
                        .apply();
            }
        } catch (RuntimeException e) {
            reportThrowable(e);
        }
        instrumentationRate = newRate;
    }

    @AnyThread static void startActionWithRate(@NonNull String name, int rate) {
        // Uses the caller-supplied rate, overridden to 1 in debug mode. The action is tagged
        // "medium" whatever the rate.
        INSTANCE.startAction(name, debugEnabled ? 1 : rate, "medium");
    }

    @AnyThread static void startTracedAction(@NonNull String name) {
        // Unlike startHighPriorityAction, this keeps the high-frequency rate even in debug mode, so
        // a rate of 0 still skips the action.
        INSTANCE.startAction(name, INSTANCE.hfInstrumentationRate, "high");
    }

    /**
     * NOTE: Will submit the samples 100% of the time if debugMode is set to true!
     */
    @AnyThread static void startMediumPriorityAction(@NonNull String name) {
        INSTANCE.startAction(name, debugEnabled ? 1 : INSTANCE.instrumentationRate, "medium");
    }

    @AnyThread static void startHighPriorityAction(@NonNull String name) {
        INSTANCE.startAction(name, debugEnabled ? 1 : INSTANCE.hfInstrumentationRate, "high");
    }

    @AnyThread static void startLowPriorityAction(@NonNull String name) {
        INSTANCE.startAction(name, debugEnabled ? 1 : INSTANCE.lfInstrumentationRate, "low");
    }

    // What the server's reply to an event batch asks for; an absent value asks for nothing.
    static void applyInstrumentationRate(@Nullable Integer instrumentationRate) {
        if (instrumentationRate != null) {
            setInstrumentationRate(instrumentationRate);
        }
    }

    static void logLines(@Nullable List<String> lines) {
        if (lines != null) {
            for (String line : lines) {
                logLine(line);
            }
        }
    }

    static void submitDebugDataIfRequested(@Nullable Boolean requested) {
        if (Boolean.TRUE.equals(requested)) {
            submitDebugDataStatic("Requested by the server");
        }
    }

    /**
     * Start a new TimedAction. Call popAction to stop the
     * action; it is then sent with the next debug report.
     *
     * Tracing will only be done a portion of the interactions,
     * according to the specified instrumentationRate. A rate
     * of 0 will never trace. A rate of 1 will always trace.
     *
     * Actions are tracked in a thread-local stack, as multiple
     * TimedActions can be open at the same time.
     *
     * @param action        The name of the action.
     * @param rate          The instrumentationRate
     */
    @AnyThread
    void startAction(@NonNull final String action, int rate, @NonNull final String instrumentationType) {
        // When no action is opened, later attribute calls go to whatever action is already open on
        // this thread, or are dropped.
        if (rate == 0) {
            return;
        }
        // Sample one in every 'rate' actions.
        if (rate != 1) {
            int random;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // nextInt(rate) returns 0 to rate-1 and only 0 continues, so with rate 4 about one
                // call in four is traced. A negative rate makes nextInt throw
                // IllegalArgumentException.
                random = ThreadLocalRandom.current().nextInt(rate);
            } else {
                random = DebugLog.random.nextInt(rate);
            }
            if (random != 0) {
                return;
            }
        }

        TimedAction timedAction = new TimedAction(action, instrumentationType);
        final Stack<TimedAction> actionStack = this.actionStack.get();
        // At most 8 actions may be open per thread. The ninth start marks itself with an overflow
        // error, reports it, and clears the stack, so it becomes the only open action.
        if (actionStack.size() >= 8) {
            timedAction.values.put("instrumentation-error", "overflow");
            handleUncaughtThrowable(new StackOverflowError("Instrumenting action caused overflow: " + action), Thread.currentThread());
            actionStack.removeAllElements();
        }
        actionStack.push(timedAction);
        // Stored on the action so each sample carries the rate it was drawn at, which is 1 in
        // debug mode.
        timedAction.values.put("instrumentationRate", rate);

        if (debugEnabled) {
            timedAction.values.put("debug", true);
        }
    }

    @AnyThread static void addBooleanAttributeStatic(@NonNull String key, boolean val) {
        INSTANCE.addBooleanAttribute(key, val);
    }

    @AnyThread static void addIntAttributeStatic(@NonNull String key, int val) {
        INSTANCE.addIntAttribute(key, val);
    }

    @AnyThread static void addLongAttributeStatic(@NonNull String key, long val) {
        INSTANCE.addLongAttribute(key, val);
    }

    @AnyThread static void addDoubleAttributeStatic(@NonNull String key, double val) {
        INSTANCE.addDoubleAttribute(key, val);
    }

    @AnyThread static void addObjectAttributeStatic(@NonNull String key, ReportWriter val) {
        INSTANCE.addObjectAttribute(key, val);
    }

    @AnyThread static void addStringAttributeStatic(@NonNull String key, String val) {
        INSTANCE.addStringAttribute(key, val);
    }

    /**
     * Convert the payload object to a string using toString
     * and add it to the attributes. Useful for values of
     * arbitrary type.
     */
    @AnyThread static void addAttributeStatic(@NonNull String key, Object payload) {
        INSTANCE.addStringifiedAttribute(key, payload);
    }

    @AnyThread static void addElapsedTime(@NonNull String key, long startTime) {
        // Float division keeps fractions: for example, 2,500,000 ns becomes 2.5 ms.
        long elapsed = System.nanoTime() - startTime;
        addDoubleAttributeStatic(key, elapsed / 1000000f);
    }

    /**
     * Every add*Attribute method writes to the innermost open action on this thread and silently
     * drops the value when none is open, for example when sampling skipped the action.
     */
    @AnyThread void addBooleanAttribute(@NonNull String key, boolean val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        stack.peek().values.put(key, val);
    }

    @AnyThread void addIntAttribute(@NonNull String key, int val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        stack.peek().values.put(key, val);
    }

    @AnyThread void addLongAttribute(@NonNull String key, long val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        stack.peek().values.put(key, val);
    }

    @AnyThread void addDoubleAttribute(@NonNull String key, double val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        stack.peek().values.put(key, val);
    }

    @AnyThread void addObjectAttribute(@NonNull String key, ReportWriter val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        stack.peek().values.put(key, val);
    }

    @AnyThread void addStringAttribute(@NonNull String key, String val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        stack.peek().values.put(key, val);
    }

    /**
     * Stores the value's string form, or null if the value is null.
     */
    @AnyThread void addStringifiedAttribute(@NonNull String key, Object val) {
        Stack<TimedAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        TimedAction action = stack.peek();
        if (val == null) {
            action.values.put(key, null);
        } else {
            action.values.put(key, val.toString());
        }
    }

    void logThrowable(Throwable throwable) {
        // Both values go only onto the current open action, and getMessage may be null.
        addStringAttribute("error", throwable.getClass().getName());
        addStringAttribute("errorMessage", throwable.getMessage());
    }

    static void logThrowableStatic(Throwable throwable) {
        INSTANCE.logThrowable(throwable);
    }

    static void setDebugSinkStatic(DebugSink sink) {
        INSTANCE.setDebugSink(sink);
    }

    void setDebugSink(DebugSink sink) {
        // The field is set before flushing, so reports raised from now on go straight to the sink.
        // Only the most recently stored pending report is delivered.
        this.debugSink = sink;
        synchronized (pendingLock) {
            if (pendingReport != null) {
                sink.submitDebugData(pendingReport);
                pendingReport = null;
            }
        }
    }

    static void submitDebugDataStatic(String text) {
        INSTANCE.submitDebugData(text);
    }

    void submitDebugData(String errorMessage) {
        if (debugSink == null) {
            // Before a sink is set, on-demand submissions are dropped with a warning instead of
            // being held like crash reports.
            warnFormat("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("text", errorMessage);
        // The payload includes device info, both traces, and disk and heap figures.
        data.put("data", buildDebugPayload());
        debugSink.submitDebugData(data);
    }

    public static void init(@NonNull Context appContext) {
        try {
            // Failures here are reported rather than thrown, so startup continues with the rates
            // left at 0.
            INSTANCE.loadInstrumentationRates(appContext);

            packageName = appContext.getPackageName();
            installerPackage = appContext.getPackageManager().getInstallerPackageName(packageName);
        } catch (RuntimeException e) {
            reportThrowable(e);
        }
    }

    /**
     * Log a debug message at the DEBUG level, only to be
     * shown when the debug flag has been set to true.
     */
    public static void debugFormat(String format, Object... args) {
        INSTANCE.logDebugMessage(format, args);
    }

    void recordAction(@NonNull TimedAction action) {
        // 75 is only an initial capacity, and the builder grows as needed.
        StringBuilder entry = new StringBuilder(75);
        entry.append("Thread ");
        entry.append(action.threadName);
        entry.append(": ");
        action.describeTo(entry);

        // Logcat receives the entry before the timestamp is prepended, so only the callTrace copy
        // carries it.
        logToLogcat("GarladorCanonical", entry.toString());

        prependTimestamp(entry);

        final String entryString = entry.toString();
        synchronized (callTrace) {
            callTrace.add(entryString);
        }
    }

    /**
     * Log a line in the debug log without string formatting,
     * letting the string itself contain '%' characters. This
     * ensures that a log of Hello%20World is printed verbatim.
     */
    public static void logLine(String line) {
        INSTANCE.logDebugLine(line);
    }

    private static void logToLogcat(String tag, String message) {
        // Fall back to stdout if logcat is unavailable.
        try {
            // Log.d can throw a RuntimeException in environments where android.util.Log is not
            // implemented, such as local JVM tests.
            Log.d(tag, message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }
    }

    /**
     * Record a log message in the log trace.
     */
    void logDebugLine(String data) {
        // It may be pretty costly to log, so skip out
        // early if debugging is not enabled.
        if (!isDebugEnabled()) {
            return;
        }

        // %.4096s truncates data to 4096 characters. Because data is passed as an argument rather
        // than as the pattern, any % inside it is printed as is.
        String entry = String.format("Thread %s: %.4096s", currentThreadName(), data);

        logToLogcat("Garlador", entry);

        synchronized (logTrace) {
            // Logcat gets the line without a timestamp, while the stored copy gets a
            // seconds.millis prefix.
            logTrace.add(withTimestamp(entry));
        }
    }

    /**
     * Logs a warning to logcat regardless of the debug flag,
     * without storing it in the log trace.
     */
    public static void warnToLogcat(@NonNull String pattern, Object... args) {
        INSTANCE.logWarningMessage(pattern, args);
    }

    void logDebugMessage(String pattern, Object... args) {
        if (!isDebugEnabled()) {
            return;
        }
        // Formatting happens only after the debug check, so disabled logging costs no formatting.
        String message = formatMessage(pattern, args);
        logDebugLine(message);
    }

    void logWarningMessage(@NonNull String pattern, Object... args) {
        String message = formatMessage(pattern, args);
        // Unlike logWarningToBuffer, this does not store the message in logTrace and has no stdout
        // fallback.
        Log.w("Garlador", message);
    }

    /**
     * Logs a warning message to logcat and the log trace,
     * regardless of the debug flag.
     */
    public static void warnFormat(String pattern, Object... args) {
        INSTANCE.logWarningToBuffer(pattern, args);
    }

    /**
     * Logs a warning message to logcat and the debug traces
     * with the WARN log level.
     *
     * @param args Optional arguments.
     */
    void logWarningToBuffer(String pattern, Object... args) {
        String message = formatMessage(pattern, args);

        try {
            // Uses the same stdout fallback as logToLogcat.
            Log.w("Garlador", message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }

        synchronized (logTrace) {
            logTrace.add(withTimestamp(message));
        }
    }

    /**
     * Report an exception, prefixing its message with the given text.
     */
    static void logException(@NonNull String prefix, @NonNull Exception e) {
        // For example, a prefix of "upload" with an IOException whose message is "closed" gives
        // "upload: java.io.IOException: closed".
        final String message = formatMessage("%s: %s: %s", prefix, e.getClass().getName(), e.getMessage());
        // The wrapper takes e's cause and stack trace, not e itself, so the report reads as e with
        // a prefixed message.
        Throwable throwable = new Exception(message, e.getCause());
        throwable.setStackTrace(e.getStackTrace());
        reportThrowable(throwable);
    }

    static void reportThrowable(Throwable throwable) {
        INSTANCE.handleUncaughtThrowable(throwable, Thread.currentThread());
    }

    static void reportThrowableStatic(Throwable throwable, Thread thread) {
        INSTANCE.handleUncaughtThrowable(throwable, thread);
    }

    void handleUncaughtThrowable(Throwable throwable, Thread thread) {
        // The full cause chain is rendered once and used in both the warning and the payload.
        final String stacktrace = stackTraceToString(throwable);
        logWarningToBuffer("Caught RuntimeException in thread %s: %s", thread.getName(), stacktrace);

        // The error name and message go onto this thread's innermost open action, if any.
        logThrowable(throwable);

        Map<String, Object> message = new HashMap<>();
        message.put("text", "Uncaught RuntimeException");
        Map<String, Object> payload = buildDebugPayload();
        payload.put("stacktrace", stacktrace);
        payload.put("thread", thread.getName());
        message.put("data", payload);

        if (debugSink == null) {
            logLine("Not configured for connectivity yet, storing debug data for later");
            // Only one pending report is kept: a later one replaces an earlier one until
            // setDebugSink flushes it.
            synchronized (pendingLock) {
                pendingReport = message;
            }
        } else {
            debugSink.submitDebugData(message);
        }

        // WrappedExceptions are rethrown to the caller.
        if (throwable instanceof WrappedException) {
            // Reporting happens first, so a WrappedException is both recorded and propagated. Any
            // other throwable stops here.
            throw (WrappedException)throwable;
        }
    }

    private Map<String, Object> buildDebugPayload() {

        // buildDeviceInfo returns a new map, so the keys added below belong to this call only.
        Map<String, Object> message = buildDeviceInfo();

        synchronized (callTrace) {
            // Each buffer is copied under its own lock, so concurrent logging cannot change it
            // during the copy.
            message.put("callTrace", callTrace.toArray());
        }

        synchronized (logTrace) {
            message.put("logTrace", logTrace.toArray());
        }

        if (packageName != null) {
            message.put("package", packageName);
        }

        message.put("diskProperties", getDiskProperties());
        // May be null when init failed or no installer was reported.
        message.put("installer", installerPackage);

        message.put("availableHeapSpace", getAvailableHeapSpace());

        return message;
    }

    /**
     * Convert the stack trace to a human-readable string.
     */
    static String stackTraceToString(Throwable throwable) {
        // The output is the throwable's line, then one "\t at" line per frame, then a "Caused by:"
        // block in the same form for each cause down the chain.
        final StringBuilder sb = new StringBuilder(throwable.toString() + "\n");
        for (StackTraceElement e : throwable.getStackTrace()) {
            sb.append("\t at ");
            sb.append(e.toString());
            sb.append("\n");
        }
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
            sb.append("Caused by: ");
            sb.append(throwable.toString());
            sb.append("\n");
            for (StackTraceElement e : throwable.getStackTrace()) {
                sb.append("\t at ");
                sb.append(e.toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    private static String formatMessage(String pattern, Object... args) {
        // With no args the pattern is returned untouched, so a literal % is safe. With args, a bad
        // pattern is reported and returned raw.
        if (args != null && args.length > 0) {
            try {
                return String.format(pattern, args);
            } catch (IllegalFormatException e) {
                // Reporting formats its own fixed pattern, so re-entering it from here does not
                // fail the same way again.
                reportThrowable(e);
                return pattern;
            }
        } else {
            return pattern;
        }
    }

    /**
     * @see Thread#currentThread()
     */
    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    private static String withTimestamp(String messageToBuffer) {
        final long now = System.currentTimeMillis();
        // The 15 extra characters cover the seconds digits, the dot, three millisecond digits and
        // the space.
        final StringBuilder buffer = new StringBuilder(messageToBuffer.length() + 15);
        // For example, now = 1234005 gives "1234.", then millis 5 is padded to "005", producing
        // "1234.005 message".
        buffer.append(now / 1000);
        buffer.append(".");
        final long millis = now % 1000;

        // Ensure consistent formatting with all digits.
        if (millis < 10L) {
            buffer.append("00");
        } else if (millis < 100L) {
            buffer.append("0");
        }

        buffer.append(millis);
        buffer.append(" ");
        buffer.append(messageToBuffer);
        return buffer.toString();
    }

    private static void prependTimestamp(StringBuilder stringBuilder) {
        // Unlike withTimestamp, this writes raw milliseconds, for example "1234005 Thread main:
        // ...".
        final String value = String.valueOf(System.currentTimeMillis());
        stringBuilder.insert(0, value);
        stringBuilder.insert(value.length(), " ");
    }

    /**
     * If set to true, debug log lines are recorded and every
     * instrumented action is traced.
     *
     * @param enabled Set to true to enable debugging, otherwise false.
     */
    public static void setDebugEnabled(boolean enabled) {
        // The flag is also forwarded to the native layer so both sides use the same value.
        debugEnabled = enabled;
        JNI.getBridge().setDebug(enabled);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Map<String, Long> getDiskProperties() {
        // getAvailableBytes and getTotalBytes require API 18, hence the annotation; the figures
        // are for the data partition.
        StatFs internalStorage = new StatFs(Environment.getDataDirectory().getPath());
        Map<String, Long> data = new HashMap<>();
        data.put("free", internalStorage.getAvailableBytes());
        data.put("capacity", internalStorage.getTotalBytes());

        Garlador garlador = Garlador.getInstance();
        Context app = garlador != null ? garlador.getContext() : null;
        // Without a context, only the partition figures are returned and the SDK's own usage is
        // not included.
        if (app == null) {
            return data;
        }

        // Sum up the storage used by the SDK's own directories and preferences.
        File dataDir = app.getFilesDir();

        // The sizes of three storage directories under the app's files directory are added
        // together.
        File storageDir = new File(dataDir, "Garlador");
        File retryDir = new File(dataDir, "Garlador-Retry");
        File uploadDir = new File(dataDir, "Garlador-Upload");

        long garladorBytes = MediaFiles.getDirectorySize(storageDir)
                + MediaFiles.getDirectorySize(retryDir)
                + MediaFiles.getDirectorySize(uploadDir);

        // shared_prefs sits beside the files directory in the app data directory. listFiles
        // returns null when the directory is missing or unreadable.
        File sharedPrefDir = new File(dataDir.getParentFile(), "shared_prefs");
        File[] files = sharedPrefDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The match is a case-sensitive substring check on the file name.
                if (file.getName().contains("garlador")) {
                    garladorBytes += file.length();
                }
            }
        }

        data.put("garlador", garladorBytes);

        return data;
    }

    private static long getAvailableHeapSpace() {
        Runtime runtime = Runtime.getRuntime();
        // For example, max 256 MB, total 100 MB and free 40 MB give used 60 MB and a result of 196
        // MB, the room the heap can still use.
        long used = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - used;
    }

    private @Nullable String primaryAbi() {
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
        String[] abis = Build.SUPPORTED_ABIS;
        return abis.length > 0 ? abis[0] : null;
    }

}
