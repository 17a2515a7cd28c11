/*
 * Restarts the whole app. restartApp updates the restart counters, logs the reason, sets an alarm
 * that reopens SplashActivity, and then kills its own process. The counters are keyed by boot
 * number, so a reboot starts a fresh day.
 */
package restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import app.config.DeviceIdentity;
import app.watchdog.EventLog;

import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

/**
 * App restart, the last step of FreezeWatchdog's ladder. The keys of "oxiplayfull_reinicio" are
 * what FreezeWatchdog reads for its limits (one restart per 30 min and 4 per day within one boot).
 */
public final class AppRestarts {

    private AppRestarts() {
    }

    /** Boot number of this power-on, -1 when it cannot be read. */
    public static int bootId(Context context) {
        return new DeviceIdentity(context, 0).bootCount();
    }

    /**
     * Records the restart, writes it to the event log, has the alarm open SplashActivity 1.5 s from
     * now, then ends the process.
     */
    public static void restartApp(Context context, String reason) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("oxiplayfull_reinicio", 0);
        int boot = bootId(app);
        // elapsedRealtime counts from boot. Example: with stored boot 7, current boot 7 and a day
        // that began 10 h ago, it is the same day and dia_cuenta goes from 2 to 3. With boot 8, or
        // 25 h elapsed, it resets to 1 and dia_desde_ms becomes now. The default of -2 never
        // matches, not even the -1 of an unreadable boot.
        long now = SystemClock.elapsedRealtime();
        // The day count runs within one boot; a new boot or 24 h since its start opens a new day.
        boolean sameDay = prefs.getInt("arranque", -2) == boot && now - prefs.getLong("dia_desde_ms", now) <= 86400000L;
        // commit, not apply: the process ends below.
        prefs.edit()
                .putInt("arranque", boot)
                .putLong("ultimo_ms", now)
                .putLong("dia_desde_ms", sameDay ? prefs.getLong("dia_desde_ms", now) : now)
                .putInt("dia_cuenta", sameDay ? prefs.getInt("dia_cuenta", 0) + 1 : 1)
                .commit();
        // Written synchronously, before the process ends.
        EventLog.get(app).logWarning("reinicio de la app: " + reason);

        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK drops
        // any old task of the app.
        Intent intent = new Intent(app, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier intent with this request code before a new one
        // is made.
        PendingIntent relaunch = PendingIntent.getActivity(app, 9933, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time, which matches the RTC_WAKEUP alarm type below.
        long triggerAtMs = System.currentTimeMillis() + 1500;
        // Exact alarms need permission on S and later; without it the alarm may come a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // setAndAllowWhileIdle still fires in Doze, but its time is not exact.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, relaunch);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, relaunch);
        }
        // The process ends here (a no-op under Robolectric, which records it: ShadowProcess.wasKilled).
        Process.killProcess(Process.myPid());
    }
}
