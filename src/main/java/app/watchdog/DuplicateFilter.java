/*
 * Groups log lines whose text differs only in digits, letting the first of each group through and
 * counting the repeats. record returns what should be printed now: the line itself when its group
 * is new or its window has run out, preceded by the old group's summary, or nothing for a repeat
 * inside the window. flushExpired drops groups whose window has passed and returns their
 * summaries, while pendingSummaries reports open groups without removing them. Insertion order of
 * entries decides which group is evicted once more than 200 are held.
 */
package app.watchdog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

/**
 * Silencia las líneas repetidas: las repeticiones dentro de una ventana de 10 min se resumen en una sola línea.
 */
public final class DuplicateFilter {
    /**
     * Keys are type + "|" + sanitized text, values are CacheEntry; re-putting an existing key
     * keeps its original position in iteration order.
     */
    public final LinkedHashMap entries = new LinkedHashMap();
    /** Runs of digits become "#", so lines that differ only in numbers (seconds, counts, sizes, times) fall into one group. */
    public static final Regex SANITIZER = new Regex("\\d+");
    public final long windowMs = 600000;

    /**
     * Summaries of open groups with at least one repeat, marked as ongoing and carrying the last
     * repeat's wall and elapsed times; entries are left in place.
     */
    public final ArrayList pendingSummaries() {
        ArrayList arrayList = new ArrayList();
        Collection values = this.entries.values();
        Iterator it = values.iterator();
        while (it.hasNext()) {
            CacheEntry cacheEntry = (CacheEntry) it.next();
            int count = cacheEntry.count;
            LogLine summary = count > 0
                    ? new LogLine(cacheEntry.type, cacheEntry.text + " · ×" + count + " más hasta " + cacheEntry.until + " (sigue)", Long.valueOf(cacheEntry.lastWallMs), Long.valueOf(cacheEntry.lastSeenMs))
                    : null;
            if (summary != null) {
                arrayList.add(summary);
            }
        }
        return arrayList;
    }

    public final List record(long nowMs, long currentTimeMs, String type, String status, String until) {
        Regex regex = SANITIZER;
        Pattern pattern = regex.toPattern();
        // Example: "rebuffer 12 s" and "rebuffer 3 s" both become "rebuffer # s" and share one
        // key.
        String rawPattern = pattern.matcher(status).replaceAll("#");
        String key = type + "|" + rawPattern;
        CacheEntry entry = (CacheEntry) this.entries.get(key);

        // The window counts from the group's first line, not its last repeat, so a steady stream
        // of repeats still gets a line through every 10 minutes.
        if (entry == null || nowMs - entry.firstSeenMs >= this.windowMs) {
            ArrayList output = new ArrayList(2);
            if (entry != null) {
                LogLine summary = summarize(entry);
                if (summary != null) {
                    output.add(summary);
                }
            }
            this.entries.put(key, new CacheEntry(type, status, nowMs));

            output.add(new LogLine(type, status, null, null));

            // Only a new key can raise the count, and it sits at the end of the order, so the
            // group removed is always an older one.
            if (this.entries.size() > 200) {
                Set keys = this.entries.keySet();
                // The evicted group's repeats are summarized before the new line.
                LogLine evicted = summarize((CacheEntry) this.entries.remove(CollectionsKt.first(keys)));
                if (evicted != null) output.add(output.size() - 1, evicted);
            }
            return output;
        }

        // A repeat inside the window is only counted; until and both times are overwritten with
        // the latest values, and the caller prints nothing.
        entry.count++;
        entry.until = until;
        entry.lastWallMs = currentTimeMs;
        entry.lastSeenMs = nowMs;

        return Collections.emptyList();
    }

    /**
     * onMs is compared with firstSeenMs, so it must come from the same clock as the nowMs given to
     * record.
     */
    public final ArrayList flushExpired(long onMs) {
        ArrayList output = new ArrayList();
        Iterator iterator = this.entries.values().iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            CacheEntry entry = (CacheEntry) next;
            if (onMs - entry.firstSeenMs >= this.windowMs) {
                LogLine summary = summarize(entry);
                if (summary != null) {
                    output.add(summary);
                }
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                iterator.remove();
            }
        }
        return output;
    }

    /**
     * Null when the group had no repeats, so a lone line never gets a summary; with count 3 the
     * text gets " · ×3 más hasta " and the until value appended.
     */
    public static LogLine summarize(CacheEntry entry) {
        int count = entry.count;
        LogLine linea = null;
        if (count > 0) {
            String until = entry.until;
            linea = new LogLine(entry.type, entry.text + " · ×" + count + " más hasta " + until, null, null);
        }
        return linea;
    }
}
