/*
 * Lets a rate limiter write its warning straight to the log file with the stamps of the event that
 * triggered it.
 */
package app.watchdog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class WarningCallback implements Function1 {

    public final EventLog eventLog;

    public final long eventAtMs;

    public final long onMs;

    public WarningCallback(EventLog eventLog, long eventAtMs, long onMs) {
        this.eventLog = eventLog;
        this.eventAtMs = eventAtMs;
        this.onMs = onMs;
    }

    @Override
    public final Object invoke(Object obj) {
        String aviso = (String) obj;
        EventLog eventLog = this.eventLog;
        // Goes to appendLine, not deliver, so the warning skips the duplicate filter and the
        // limiter.
        eventLog.appendLine(eventLog.formatEntry("aviso", aviso, this.eventAtMs, this.onMs));
        return Unit.INSTANCE;
    }
}
