/*
 * Relaunches SplashActivity in a fresh task when one of five system broadcasts arrives, after
 * stopping PlaybackService. A timestamp kept in the oxiplayfull_boot preferences debounces these
 * broadcasts, so several of them close together lead to a single launch.
 */
package com.cytavia.oxiplayfull.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cytavia.oxiplayfull.service.PlaybackService;

/**
 * Relaunches the app after boot, unlock or package update,
 * skipping launches repeated within 15 seconds.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents or actions are ignored, as is any action outside the five listed.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        boolean isBoot = "android.intent.action.BOOT_COMPLETED".equals(action)
            || "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)
            || "android.intent.action.MY_PACKAGE_REPLACED".equals(action)
            || "android.intent.action.USER_UNLOCKED".equals(action);
        if (!isBoot) {
            return;
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("oxiplayfull_boot", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastLaunchAt = prefs.getLong("last_boot_launch_at", 0L);
        // Launches within 15 seconds of the last recorded one are skipped. A zero timestamp never
        // skips, nor does a clock that boots behind the recorded time (a negative difference).
        boolean duplicate = now - lastLaunchAt >= 0L && now - lastLaunchAt < 15_000L;
        // For example, a launch recorded at 100,000 ms causes an action at 110,000 (difference
        // 10,000) to be skipped, but not one at 115,000.
        if (duplicate) {
            Log.i("BootReceiver", "boot launch skipped duplicate action=" + action);
            return;
        }

        try {
            // Any running PlaybackService is stopped first; a failure here is ignored so the
            // launch is still tried.
            context.stopService(new Intent(context, PlaybackService.class));
        } catch (Exception ignored) {
        }

        try {
            Intent launchIntent = new Intent(context, SplashActivity.class);
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // removes the app's existing activities from that task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launchIntent);
            // The time is written only after startActivity returns, so a failed launch never
            // suppresses the next action. LOCKED_BOOT_COMPLETED never writes it, so a
            // BOOT_COMPLETED or USER_UNLOCKED right after it still launches.
            if (!"android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)) {
                prefs.edit().putLong("last_boot_launch_at", System.currentTimeMillis()).apply();
            }
            Log.i("BootReceiver", "boot launch ok action=" + action);
        } catch (Exception e) {
            Log.w("BootReceiver", "boot launch failed action=" + action
                + " error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
