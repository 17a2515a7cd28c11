/*
 * Sets or cancels a single wake-up alarm that broadcasts AppConstants.ACTION_KIOSK_TIMEOUT to
 * KioskTimeoutReceiver at a wall-clock time. schedule and cancel both build the same
 * PendingIntent, so cancel removes what schedule set. A second schedule replaces the first instead
 * of adding another alarm.
 */
package com.cytavia.oxiplayfull.kiosk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cytavia.oxiplayfull.app.AppConstants;

public class InstallerModeScheduler {

    public void schedule(Context context, long triggerAtMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        PendingIntent pendingIntent = buildPendingIntent(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the alarm may fire even while the device is idle; RTC_WAKEUP reads
                // triggerAtMs as System.currentTimeMillis time and wakes the device.
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent
                );
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
            }
        } catch (SecurityException ignored) {
            // Sin permiso de alarma exacta: se programa una alarma inexacta.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The inexact variants may fire later than triggerAtMs.
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent
                );
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
            }
        }
    }

    public void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        PendingIntent pendingIntent = buildPendingIntent(context);
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, KioskTimeoutReceiver.class);
        intent.setAction(AppConstants.ACTION_KIOSK_TIMEOUT);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent. FLAG_IMMUTABLE is added only from
        // API 23, where the constant exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code, target and action must stay the same here, or cancel will no longer
        // match the alarm that schedule set.
        return PendingIntent.getBroadcast(context, 4401, intent, flags);
    }
}
