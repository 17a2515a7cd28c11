/*
 * One Function1 class for two callbacks chosen by kind: 0 logs a String to the event log under
 * "aviso", any other kind sends a Measurement's detailedSummary to the reporter as an info
 * PLAYBACK_METRICS event. The argument is cast unchecked, so its type must match the kind.
 */
package app.watchdog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReportCallback implements Function1 {

    public final int kind;
    public final PlaybackComponents owner;

    public ReportCallback(PlaybackComponents owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String it = (String) obj;
                this.owner.eventLog.log("aviso", it);
                return Unit.INSTANCE;
            default:
                Measurement m = (Measurement) obj;
                this.owner.reporter.logPanelEvent("PLAYBACK_METRICS", "info", m.detailedSummary());
                return Unit.INSTANCE;
        }
    }
}
