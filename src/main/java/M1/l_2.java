package M1;

import java.util.Comparator;

import app.watchdog.LogLine;

/**
 * Kind 4: EventLog.recentEntries orders the pending duplicate summaries by the elapsed time of
 * their last repeat, oldest first (summaries always carry it).
 */
public final class l_2 implements Comparator {
    public final int kind;

    public l_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return Long.compare(((LogLine) a).onMs, ((LogLine) b).onMs);
    }
}
