/*
 * Default handler for uncaught exceptions: reports the exception to the native log and then
 * hands it to the handler that was the default before, which ends the process.
 */
package com.zf;

import com.zf3.core.ZLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A new game view installs a new handler; it chains past the old one so that a crash is
		// reported once.
		previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		ZLog.errorTaggedWithThrowable("Crash", "Uncaught exception in thread " + thread.getName(), throwable);
		if (previous != null)
			previous.uncaughtException(thread, throwable);
	}
}
