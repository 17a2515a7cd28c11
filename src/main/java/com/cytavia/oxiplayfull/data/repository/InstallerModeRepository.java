/*
 * Persists the end time of the installer-mode window as epoch milliseconds in a private
 * SharedPreferences file; a stored 0 means no window. Callers pass in the current time, so every
 * check compares against a time the caller chooses.
 */
package com.cytavia.oxiplayfull.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallerModeRepository {

    private static final String PREFS = "oxiplayfull_installer_mode";
    private static final String KEY_UNTIL_MS = "installer_mode_until_epoch_ms";

    private final SharedPreferences prefs;

    public InstallerModeRepository(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void startWindow(long untilEpochMs) {
        prefs.edit().putLong(KEY_UNTIL_MS, untilEpochMs).apply();
    }

    public boolean isWindowActive(long nowMs) {
        long until = getUntilMs();
        // A cleared or never-set value of 0 is never active. Example: with until=1000, now=999 is
        // active and now=1000 is not.
        return until > 0L && nowMs < until;
    }

    /**
     * Floors at 0, so the result is 0 after expiry or after clearWindow instead of going negative.
     */
    public long remainingMs(long nowMs) {
        return Math.max(0L, getUntilMs() - nowMs);
    }

    public long getUntilMs() {
        return prefs.getLong(KEY_UNTIL_MS, 0L);
    }

    public void clearWindow() {
        prefs.edit().putLong(KEY_UNTIL_MS, 0L).apply();
    }
}
