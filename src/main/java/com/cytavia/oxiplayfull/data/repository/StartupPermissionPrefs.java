/*
 * Remembers across launches which startup permission prompts the user chose to skip, and whether
 * runtime permissions were already requested. Each flag is a boolean in one private
 * SharedPreferences file and reads false until it is set. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after a
 * setter sees the new value. The exact-alarm and runtime-requested flags can be written through
 * this class but have no getter here.
 */
package com.cytavia.oxiplayfull.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

public class StartupPermissionPrefs {
    private static final String PREFS = "oxiplayfull_startup_permissions";
    private static final String KEY_SKIP_RUNTIME = "skip_runtime";
    private static final String KEY_SKIP_OVERLAY = "skip_overlay";
    private static final String KEY_SKIP_NOTIFICATION_POLICY = "skip_notification_policy";
    private static final String KEY_SKIP_BATTERY = "skip_battery";
    private static final String KEY_SKIP_EXACT_ALARM = "skip_exact_alarm";
    private static final String KEY_RUNTIME_REQUESTED = "runtime_requested";

    /**
     * Public, so other code can read or edit this file directly without going through the typed
     * accessors.
     */
    public final SharedPreferences prefs;

    public StartupPermissionPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isRuntimeSkipped() {
        return prefs.getBoolean(KEY_SKIP_RUNTIME, false);
    }

    public boolean isOverlaySkipped() {
        return prefs.getBoolean(KEY_SKIP_OVERLAY, false);
    }

    public boolean isNotificationPolicySkipped() {
        return prefs.getBoolean(KEY_SKIP_NOTIFICATION_POLICY, false);
    }

    public boolean isBatterySkipped() {
        return prefs.getBoolean(KEY_SKIP_BATTERY, false);
    }

    public void setRuntimeSkipped(boolean value) {
        prefs.edit().putBoolean(KEY_SKIP_RUNTIME, value).apply();
    }

    public void setOverlaySkipped(boolean value) {
        prefs.edit().putBoolean(KEY_SKIP_OVERLAY, value).apply();
    }

    public void setNotificationPolicySkipped(boolean value) {
        prefs.edit().putBoolean(KEY_SKIP_NOTIFICATION_POLICY, value).apply();
    }

    public void setBatterySkipped(boolean value) {
        prefs.edit().putBoolean(KEY_SKIP_BATTERY, value).apply();
    }

    /**
     * Takes no argument and always writes true, so this class cannot turn the flag back off.
     */
    public void setExactAlarmSkipped() {
        prefs.edit().putBoolean(KEY_SKIP_EXACT_ALARM, true).apply();
    }

    /** Set when SplashActivity asks Android for the runtime permissions. */
    public void setRuntimeRequested(boolean value) {
        prefs.edit().putBoolean(KEY_RUNTIME_REQUESTED, value).apply();
    }
}
