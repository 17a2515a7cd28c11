package app.watchdog;

/**
 * Passed to the rate limiter. It writes the text it receives straight to the file as an "aviso"
 * entry, skipping deliver's filters, with the original event times.
 */
public final class WarningCallback implements Q2.l_2 {

    public final EventLog eventLog;

    public final long eventAtMs;

    public final long onMs;

    public WarningCallback(EventLog eventLog, long eventAtMs, long onMs) {
        this.eventLog = eventLog;
        this.eventAtMs = eventAtMs;
        this.onMs = onMs;
    }

    @Override // Q2.l_2
    public final Object b_3(Object obj) {
        String aviso = (String) obj;
        EventLog eventLog = this.eventLog;
        eventLog.appendLine(eventLog.formatEntry("aviso", aviso, this.eventAtMs, this.onMs));
        return E2.i_2.b;
    }
}
