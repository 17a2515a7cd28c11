/*
 * Holds one log call's type, text and its wall-clock and uptime stamps, and passes them to
 * EventLog.deliver when the log's scheduler runs it, so the stamps reflect the call and not the
 * delivery.
 */
package app.watchdog;

import kotlin.ResultKt;

public final class AsyncLogTask implements Runnable {

    public final EventLog eventLog;

    public final String type;

    public final String text;

    public final long eventAtMs;

    public final long onMs;

    public AsyncLogTask(EventLog eventLog, String type, String text, long eventAtMs, long onMs) {
        this.eventLog = eventLog;
        this.type = type;
        this.text = text;
        this.eventAtMs = eventAtMs;
        this.onMs = onMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        EventLog eventLog = this.eventLog;
        String type = this.type;
        String text = this.text;
        long eventAtMs = this.eventAtMs;
        long onMs = this.onMs;
        // Any throwable from delivery is caught and dropped, so nothing escapes run.
        try {
            eventLog.deliver(type, text, eventAtMs, onMs);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
