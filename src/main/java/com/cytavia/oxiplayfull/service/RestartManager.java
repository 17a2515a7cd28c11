/*
 * Rate-limits relaunches by keeping relaunch times in private SharedPreferences as a
 * comma-separated list of recent times plus the latest time. canRelaunchNow only reads, while
 * recordRelaunch prunes old entries, appends the new time and writes both keys, so a caller checks
 * first and records after relaunching. Public methods are synchronized on the instance.
 */
package com.cytavia.oxiplayfull.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class RestartManager {
    private static final String PREFS = "oxiplayfull_restart";
    private static final String KEY_RESTART_TIMESTAMPS = "restart_timestamps";
    private static final String KEY_LAST_RELAUNCH_AT = "last_relaunch_at";

    private final SharedPreferences prefs;

    public RestartManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Allows a relaunch only 2 minutes after the last one and at most 3 within the last 10 minutes.
    public synchronized boolean canRelaunchNow(long nowMs) {
        long last = prefs.getLong(KEY_LAST_RELAUNCH_AT, 0);
        // A missing value reads as 0, so the first check passes. Example: last relaunch at 100000
        // and now 200000 gives a gap of 100000 ms, under 120000, so the relaunch is refused. A
        // clock moved backwards gives a negative gap and also refuses.
        if (nowMs - last < 2 * 60 * 1000) {
            return false;
        }

        List<Long> list = keepRecent(nowMs, loadTimestamps());
        // With three entries in the window, a fourth relaunch is refused until the oldest entry is
        // more than ten minutes old.
        return list.size() < 3;
    }

    public synchronized void recordRelaunch(long nowMs) {
        List<Long> list = keepRecent(nowMs, loadTimestamps());
        // Pruning before appending keeps the stored list at recent entries only, so it cannot grow
        // without bound.
        list.add(nowMs);
        prefs.edit()
                .putString(KEY_RESTART_TIMESTAMPS, join(list))
                .putLong(KEY_LAST_RELAUNCH_AT, nowMs)
                .apply();
    }

    public synchronized long getLastRelaunchAt() {
        return prefs.getLong(KEY_LAST_RELAUNCH_AT, 0);
    }

    // Timestamps are stored as a comma-separated list; malformed entries are skipped.
    private List<Long> loadTimestamps() {
        String raw = prefs.getString(KEY_RESTART_TIMESTAMPS, "");
        List<Long> out = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        String[] parts = raw.split(",");
        for (String part : parts) {
            try {
                out.add(Long.parseLong(part.trim()));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private List<Long> keepRecent(long nowMs, List<Long> input) {
        List<Long> out = new ArrayList<>();
        for (Long ts : input) {
            if (ts == null) continue;
            // The bound is inclusive, so an entry exactly 600000 ms old still counts. Future
            // timestamps give a negative difference and are kept.
            if (nowMs - ts <= 10 * 60 * 1000) {
                out.add(ts);
            }
        }
        return out;
    }

    /**
     * For [1000, 2000] this produces "1000,2000". An empty list gives an empty string, which
     * loadTimestamps reads back as no entries.
     */
    private String join(List<Long> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
