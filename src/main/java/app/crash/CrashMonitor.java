/*
 * Tracks app sessions in a private prefs file. saveSession stamps session_saved_ms and on_air
 * while the app runs, recordCrash stores crash_report from the crash handler, and
 * logPreviousSession, run once by Companion.create, reads these at the next start. A stored crash
 * report wins; otherwise the last system exit record, if newer than the stamp, chooses between a
 * cierre line and a fin line. Before API 30 no exit record exists, so a saved session always logs
 * as cierre.
 */
package app.crash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.utils.AppUtils;
import app.watchdog.EventLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the "cierres" lines of the event log: "inicio" when the app starts and, for the session
 * before it, "cierre" (a crash, or the system ended it) or "fin" (it ended normally). A crash is
 * kept in prefs at once, since the process dies before the log could write it, and is logged at
 * the next start.
 */
public final class CrashMonitor {
    public static final Companion Companion = new Companion();

    public final Context context;
    public final String version;
    public final SharedPreferences prefs;

    public CrashMonitor(Context context, String version) {
        this.context = context;
        this.version = version;
        this.prefs = context.getSharedPreferences("oxiplayfull_sessions", Context.MODE_PRIVATE);
    }

    public static final class Companion {
        /** Logs how the previous session ended, then the start of this one. */
        public CrashMonitor create(Context context, String version) {
            CrashMonitor monitor = new CrashMonitor(context.getApplicationContext(), version);
            // Runs before the caller gets the monitor, so the previous session is logged before
            // this session can save its own stamp.
            monitor.logPreviousSession();
            return monitor;
        }
    }

    public void logPreviousSession() {
        EventLog log = EventLog.get(context);
        String crash = prefs.getString("crash_report", null);
        if (crash != null) {
            // time, version and text, as formatCrashReport joins them.
            String[] fields = crash.split("\u001f", 3);
            // The split limit of 3 keeps any U+001F inside the text in fields[2]. fields[0] is
            // epoch milliseconds and is shown in the device's default time zone.
            String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(fields[0])));
            log.log("cierre", fields[2] + " \u00b7 versi\u00f3n " + fields[1] + " \u00b7 " + at);
            // Removed after logging so the same crash is not logged again at the following start.
            prefs.edit().remove("crash_report").apply();
        } else if (prefs.contains("session_saved_ms")) {
            ApplicationExitInfo exit = lastExit(prefs.getLong("session_saved_ms", 0L));
            // A missing exit record counts as REASON_UNKNOWN, which isAbnormal accepts, so an
            // unexplained end logs as cierre.
            int reason = exit != null ? exit.getReason() : ApplicationExitInfo.REASON_UNKNOWN;
            if (isAbnormal(reason)) {
                // getPss is in kilobytes, matching describeExitReason's memoryKb. on_air holds the
                // value from the last saveSession.
                log.log("cierre", AppUtils.describeExitReason(reason, exit != null ? exit.getStatus() : 0,
                        exit != null ? Long.valueOf(exit.getPss()) : null, prefs.getBoolean("on_air", false)));
            } else {
                log.log("fin", "la sesi\u00f3n anterior termin\u00f3 sin errores");
            }
        }
        // Written on every start. On a first run, with neither key stored, it is the only line
        // written.
        log.log("inicio", "la app arranc\u00f3 \u00b7 versi\u00f3n " + version);
    }

    /** The exit of this app's last process when it happened after {@code sinceMs}; null before API 30. */
    public ApplicationExitInfo lastExit(long sinceMs) {
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> exits = am != null ? am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1) : null;
        // An exit older than the saved stamp belongs to an earlier session. For example, stamp
        // 5000 and exit 4000 give null.
        if (exits == null || exits.isEmpty() || exits.get(0).getTimestamp() < sinceMs) {
            return null;
        }
        return exits.get(0);
    }

    /** The kinds describeExitReason tells; REASON_UNKNOWN also stands for a session with no exit record. */
    public static boolean isAbnormal(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_SIGNALED:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return true;
            // Other reasons, such as a user request or the app exiting itself, count as a normal
            // end.
            default:
                return false;
        }
    }

    /** Marks the session as running now; onAir tells whether the channel is playing. */
    public void saveSession(boolean onAir) {
        prefs.edit().putLong("session_saved_ms", System.currentTimeMillis()).putBoolean("on_air", onAir).apply();
    }

    /** Called from CrashLogHandler on the crashing thread; commit() writes before the process ends. */
    public void recordCrash(Thread thread, Throwable throwable) {
        String report = AppUtils.formatCrashReport(System.currentTimeMillis(), version, thread.getName(), throwable);
        prefs.edit().putString("crash_report", report).commit();
    }
}
