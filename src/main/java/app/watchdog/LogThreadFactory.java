/*
 * Gives every thread the name "registro" and marks it as a daemon. Kind is stored but never read.
 */
package app.watchdog;

import java.util.concurrent.ThreadFactory;

/**
 * Kind 1: the thread of EventLog's scheduler. A daemon, so the log never keeps the process alive.
 */
public final class LogThreadFactory implements ThreadFactory {
    public final int kind;

    public LogThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "registro");
        // setDaemon only takes effect before start, which the executor calls after this returns.
        thread.setDaemon(true);
        return thread;
    }
}
