/*
 * Uncaught-exception handler meant to sit ahead of an existing one. It records the crash
 * synchronously through the monitor, then passes the same thread and throwable on, so normal crash
 * handling still follows.
 */
package app.crash;

/**
 * First uncaught-exception handler: the monitor keeps the crash line for the event log, then the
 * throwable goes on to the previous handler, or the process exits.
 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final CrashMonitor monitor;
    public final Thread.UncaughtExceptionHandler prior;

    public CrashLogHandler(CrashMonitor monitor, Thread.UncaughtExceptionHandler prior) {
        this.monitor = monitor;
        this.prior = prior;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            monitor.recordCrash(thread, throwable);
        } catch (Throwable ignored) {
            // Recording is best effort; the previous handler still gets the throwable.
        }
        if (prior != null) {
            prior.uncaughtException(thread, throwable);
        } else {
            // With no prior handler to pass to, the process is ended here directly.
            System.exit(10);
        }
    }
}
