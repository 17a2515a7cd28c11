/*
 * Runnable that asks the EventLog held in target to flush its pending entries.
 */
package player.ui;

import app.watchdog.EventLog;

/**
 * Kind 3: EventLog's 60-s flush of expired duplicate groups. Failures are dropped, as AsyncLogTask
 * does: a throw would cancel the fixed-delay schedule.
 */
public final class FlushTask implements Runnable {
    public final int kind;
    public final Object target;

    public FlushTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Anything thrown, including a ClassCastException from a target of the wrong type, is
        // dropped so the schedule keeps running.
        try {
            ((EventLog) this.target).flushPending();
        } catch (Throwable ignored) {
        }
    }
}
