package c0;

import java.util.concurrent.ThreadFactory;

/**
 * Kind 1: the thread of EventLog's scheduler. A daemon, so the log never keeps the process alive.
 */
public final class O_2 implements ThreadFactory {
    public final int kind;

    public O_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "registro");
        thread.setDaemon(true);
        return thread;
    }
}
