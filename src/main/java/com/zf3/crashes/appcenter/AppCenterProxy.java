/*
 * Bridges the App Center crash and analytics SDK to native crash handling. initAppcenter installs
 * a chaining uncaught-exception handler and a crash listener, then starts the SDK. When the SDK
 * reports its minidump directory, onMinidumpDirectoryReady stores the path and schedules the
 * native crash-handler setup on the game thread. The static instance set by the constructor and
 * the stored directory are shared across threads under LOCK. logsReadyLatch holds back attachment
 * collection until notifyLogsReady is called, and native code supplies, saves and clears the
 * attached log text.
 */
package com.zf3.crashes.appcenter;

import services.GameServices;

import android.app.Application;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.ShutdownHelper;
import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class AppCenterProxy {
    private static final String TAG = "AppCenter";

    private static String minidumpDirectory;

    private static AppCenterProxy instance;

    private static final Object LOCK = new Object();

    /**
     * Has a count of one, so the first notifyLogsReady opens it permanently; only reports handled
     * before that call wait in getErrorAttachments.
     */
    private static final CountDownLatch logsReadyLatch = new CountDownLatch(1);

    public AppCenterProxy() {
        ZLog.verboseTaggedAlt(TAG, "init native part");

        synchronized (LOCK) {
            // A later construction replaces the earlier instance, and every callback uses
            // whichever instance is current when it runs.
            instance = this;
        }
    }

    private static void handleUncaughtException(
            Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable) {
        // Native logs are saved first, while still on the crashing thread, before control passes
        // to the previous handler or to ShutdownHelper.
        synchronized (LOCK) {
            if (instance != null) {
                instance.saveLogs();
            }
        }

        // Chains to the handler that was the default before initAppcenter replaced it; if there
        // was none, ShutdownHelper is called instead.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            ShutdownHelper.shutdown(10);
        }
    }

    private static void setupCrashHandlerOnGameThread(String minidumpDirectory) {
        // Runs on the game thread and is reached only through onMinidumpDirectoryReady, which
        // schedules it only while an instance is registered.
        instance.setupCrashHandler(minidumpDirectory);
    }

    private static void onMinidumpDirectoryReady(String minidumpDirectory) {
        ZLog.verboseTaggedAlt(TAG, String.format("getMinidumpDirectory %s", minidumpDirectory));

        synchronized (LOCK) {
            AppCenterProxy.minidumpDirectory = minidumpDirectory;
            // Native setup is scheduled only for a non-null path that exists on disk and only when
            // an instance is registered. Otherwise the path is just stored for minidumpPath.
            if ((minidumpDirectory != null) && (new File(minidumpDirectory).exists()) && (instance != null)) {
                GameServices
                    .getInstance()
                    .get(ThreadManager.class)
                    .runOnGameThread(() -> setupCrashHandlerOnGameThread(minidumpDirectory));
            }
        }
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void initAppcenter() {
        // isEnabled always returns false, so this method returns here and none of the setup below
        // runs.
        if (!isEnabled()) {
            return;
        }

        // The current default handler is captured before it is replaced, so the new handler can
        // chain to it.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
            (thread, throwable) -> {
                handleUncaughtException(defaultHandler, thread, throwable);
            });

        Crashes.setListener(new CrashesListener() {
            @Override public void onSendingSucceeded(ErrorReport report) {
                ZLog.verboseTaggedAlt(TAG, String.format("onSendingSucceeded %s", report));

                synchronized (LOCK) {
                    if (instance != null) {
                        // Native logs are cleared only after a successful send; onSendingFailed
                        // only logs the failure, so the logs are kept.
                        instance.cleanupLogs();
                    }
                }
            }

            @Override public void onSendingFailed(ErrorReport report, Exception e) {
                ZLog.warningTaggedAltWithThrowable(TAG, String.format("onSendingFailed %s", report), e);
            }

            @Override public boolean shouldAwaitUserConfirmation() {
                return false;
            }

            @Override public void onBeforeSending(ErrorReport report) {
                ZLog.verboseTaggedAlt(TAG, String.format("onBeforeSending %s", report));
            }

            @Override public boolean shouldProcess(ErrorReport report) {
                return true;
            }

            @Override public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                // Blocks until the native side reports that its logs are ready.
                try {
                    // There is no timeout, so this waits until notifyLogsReady is called. An
                    // interrupt is printed and collection continues without waiting.
                    logsReadyLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (LOCK) {
                    if (instance != null) {
                        String logMessages = instance.getLogMessages();
                        if ((logMessages != null) && !logMessages.isEmpty()) {
                            // The log text goes out as one attachment named log.txt. Null or empty
                            // text, or no instance, leads to the warning below and a null result.
                            return Arrays.asList(ErrorAttachmentLog.attachmentWithText(logMessages, "log.txt"));
                        }
                    }
                }

                ZLog.warningTaggedAlt(
                    TAG, String.format("getErrorAttachments %s: %s", report, "no logs attached"));
                return null;
            }
        });

        ZLog.verboseTaggedAlt(TAG, "init appcenter sdk");
        AppCenter.setLogLevel(Log.INFO);
        Application app = GameServices.getInstance().getActivity().getApplication();
        AppCenter.start(app, "", Analytics.class, Crashes.class);
        Crashes.setEnabled(true);

        // The new minidump directory's path is stored and created. The asynchronous
        // getMinidumpDirectory result later overwrites it through onMinidumpDirectoryReady.
        minidumpDirectory = com.microsoft.appcenter.crashes.utils.ErrorLogHelper.getNewMinidumpDirectory().getAbsolutePath();

        com.microsoft.appcenter.utils.storage.FileManager.mkdir(minidumpDirectory);
        Crashes.getMinidumpDirectory().thenAccept(dir -> onMinidumpDirectoryReady(dir));
    }

    public void notifyLogsReady() {
        // Releases every getErrorAttachments call waiting on the latch; repeated calls change
        // nothing because the count is already zero.
        logsReadyLatch.countDown();
    }

    public void setUserId(String userId) {
        AppCenter.setUserId(userId);

        Crashes.getMinidumpDirectory();
    }

    public String minidumpPath() {
        synchronized (LOCK) {
            // Read under LOCK; this is null until a path has been stored by initAppcenter or
            // onMinidumpDirectoryReady.
            return minidumpDirectory;
        }
    }

    private native String getLogMessages();

    private native void cleanupLogs();

    private native void setupCrashHandler(String minidumpDirectory);

    private native void saveLogs();
}
