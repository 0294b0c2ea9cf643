/*
 * Reports an exception that escapes a task on one of the SDK's own threads through DebugLog.
 */
package co.garlador.garlador;

class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        DebugLog.reportThrowableStatic(throwable, thread);
    }
}
