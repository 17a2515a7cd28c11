package app.watchdog;

public final class ReportCallback implements Q2.l_2 {

    public final int kind;
    public final PlaybackComponents owner;

    public ReportCallback(PlaybackComponents owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object b_3(Object obj) {
        // Kind 0 expects a String and logs it as a warning. Any other kind expects a Measurement
        // and reports its detailed summary. A wrong argument type fails on the cast.
        switch (this.kind) {
            case 0:
                String it = (String) obj;
                this.owner.preferences.log("aviso", it);
                return E2.i_2.b;
            default:
                Measurement m = (Measurement) obj;
                this.owner.reporter.logPanelEvent("PLAYBACK_METRICS", "info", m.detailedSummary());
                return E2.i_2.b;
        }
    }
}
