/*
 * Records an uncaught exception in shared preferences and schedules the playback service to start
 * again through AlarmManager. It then passes the exception on to the previous handler, or ends the
 * process with status 10 if there is none. The record and the alarm are best effort: any exception
 * they throw is swallowed, so the hand-off at the end still happens.
 */
package app.crash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cytavia.oxiplayfull.App;
import com.cytavia.oxiplayfull.service.PlaybackService;

import storage.AppStorage;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final AppStorage prefs;
    public final App app;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(AppStorage prefs, App app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.prefs = prefs;
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // getMessage may be null, which concatenation renders as the text null, for example
            // "IllegalStateException: null".
            String detail = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            long crashedAtMs = System.currentTimeMillis();
            prefs.preferences.edit()
                    .putString("reason", "uncaught_exception")
                    .putString("detail", detail)
                    .putLong("at_ms", crashedAtMs)
                    .putBoolean("pending", true)
                    // commit, not apply: the process may end as soon as this handler returns.
                    .commit();

            // Schedule the playback service to start again 1.5 s from now.
            Intent intent = new Intent(app, PlaybackService.class);
            int sdk = Build.VERSION.SDK_INT;
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there. FLAG_CANCEL_CURRENT replaces any earlier matching pending intent that
            // uses the same request code.
            int flags = sdk >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_CANCEL_CURRENT;
            // From Android 8 a service started from the background needs a foreground-service
            // pending intent.
            PendingIntent restartIntent = sdk >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(app, 9932, intent, flags)
                    : PendingIntent.getService(app, 9932, intent, flags);
            Object systemService = app.getSystemService(Context.ALARM_SERVICE);
            // instanceof yields false for null, so a missing alarm service skips scheduling
            // instead of throwing.
            AlarmManager alarmManager =
                    systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
            if (alarmManager != null) {
                long triggerAtMs = System.currentTimeMillis() + 1500;
                // canScheduleExactAlarms exists only from Android 12, so the SDK check must run
                // first. Without exact-alarm permission, the inexact variant is used.
                if (sdk >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, restartIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, restartIntent);
                }
            }
        } catch (Exception ignored) {
            // Failures here are ignored; the original handler still runs below.
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(10);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }
}
