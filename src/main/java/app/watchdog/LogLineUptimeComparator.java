/*
 * Orders LogLine objects by their onMs field, smallest first. Kind is stored but never read, so
 * every instance compares the same way.
 */
package app.watchdog;

import java.util.Comparator;

/**
 * Kind 4: EventLog.recentEntries orders the pending duplicate summaries by the elapsed time of
 * their last repeat, oldest first (summaries always carry it).
 */
public final class LogLineUptimeComparator implements Comparator {
    public final int kind;

    public LogLineUptimeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Long.compare avoids the overflow that subtracting two longs and casting to int could
        // give.
        return Long.compare(((LogLine) a).onMs, ((LogLine) b).onMs);
    }
}
