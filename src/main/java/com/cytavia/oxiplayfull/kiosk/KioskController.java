/*
 * Puts an activity into kiosk mode and takes it back out. apply keeps the screen on, hides the
 * system bars, narrows notifications to alarms and media, allows this package in lock task when it
 * is device owner, and then starts lock task. exitKiosk only stops lock task and restore only
 * restores the notification filter, so a caller that needs both must call both. The filter that
 * was active before blocking is saved in private SharedPreferences and read back once. The
 * notification and lock task steps swallow exceptions, so a missing permission or role only skips
 * that step.
 */
package com.cytavia.oxiplayfull.kiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class KioskController {
    private static final String PREFS = "oxiplayfull_kiosk_state";
    private static final String KEY_PREV_FILTER = "prev_interruption_filter";

    public void apply(Activity activity, boolean fullscreen) {
        // Does nothing unless fullscreen is true.
        if (activity == null || !fullscreen) return;

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersive(activity);
        blockNotifications(activity);
        // The package is allowed for lock task before tryStartLockTask runs, so a device-owner app
        // is already permitted when lock task starts.
        tryEnableOwnerLockTask(activity);
        tryStartLockTask(activity);
    }

    public void exitKiosk(Activity activity) {
        if (activity == null) return;
        tryStopLockTask(activity);
    }

    public void restore(Activity activity) {
        allowNotifications(activity);
    }

    public void allowNotifications(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without notification policy access the filter cannot be changed, and the saved value
            // also stays in place for a later call.
            if (nm == null || !nm.isNotificationPolicyAccessGranted()) return;

            int previous = consumePreviousFilter(activity);
            // With nothing saved, the sentinel Integer.MIN_VALUE comes back and notifications are
            // opened fully with INTERRUPTION_FILTER_ALL.
            if (previous == Integer.MIN_VALUE) {
                previous = NotificationManager.INTERRUPTION_FILTER_ALL;
            }
            nm.setInterruptionFilter(previous);
        } catch (Exception ignored) {
            // No fatal.
        }
    }

    private void blockNotifications(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || !nm.isNotificationPolicyAccessGranted()) return;

            // Saved before anything changes, so restore can return to the filter that was active
            // before.
            rememberPreviousFilter(activity, nm.getCurrentInterruptionFilter());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the priority policy is replaced so that only the alarm and media
                // categories get through; the PRIORITY filter set below then applies it.
                int categories = NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS
                        | NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;
                NotificationManager.Policy policy = new NotificationManager.Policy(categories, 0, 0, 0);
                nm.setNotificationPolicy(policy);
            }

            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        } catch (Exception ignored) {
            // No fatal.
        }
    }

    private void rememberPreviousFilter(Context context, int filter) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only the first value is kept, so a repeated apply does not overwrite the earlier filter
        // with the PRIORITY one set by the previous call; consumePreviousFilter removes the value
        // again.
        if (!sp.contains(KEY_PREV_FILTER)) {
            sp.edit().putInt(KEY_PREV_FILTER, filter).apply();
        }
    }

    private int consumePreviousFilter(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Integer.MIN_VALUE marks that nothing was saved. The key is removed after reading, so the
        // next block records a fresh value.
        if (!sp.contains(KEY_PREV_FILTER)) return Integer.MIN_VALUE;
        int value = sp.getInt(KEY_PREV_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL);
        sp.edit().remove(KEY_PREV_FILTER).apply();
        return value;
    }

    private void applyImmersive(Activity activity) {
        // From API 30 the bars are hidden through the insets controller and come back briefly on a
        // swipe. Older versions use sticky immersive flags with a layout that extends under the
        // hidden bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    private void tryEnableOwnerLockTask(Activity activity) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return;
            String pkg = activity.getPackageName();
            boolean isOwner = dpm.isDeviceOwnerApp(pkg);
            // Only a device-owner app can set lock task packages; for any other app this step is
            // skipped and tryStartLockTask still runs.
            if (!isOwner) return;
            ComponentName admin = new ComponentName(activity, OxiDeviceAdminReceiver.class);
            dpm.setLockTaskPackages(admin, new String[]{pkg});
        } catch (Exception ignored) {
            // No fatal: si no hay owner no aplica.
        }
    }

    private void tryStartLockTask(Activity activity) {
        try {
            // Lock task is not started again while any lock task mode is already on.
            if (isLockTaskActive(activity)) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // When policy permits the package, lock task starts here. Otherwise startLockTask
                // is still called below, and any exception it throws is ignored.
                if (dpm != null && dpm.isLockTaskPermitted(activity.getPackageName())) {
                    activity.startLockTask();
                    return;
                }
            }
            activity.startLockTask();
        } catch (Exception ignored) {
            // No fatal.
        }
    }

    private boolean isLockTaskActive(Activity activity) {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the mode state is read, and any state other than NONE, pinned
                // included, counts as active. An exception reads as not active.
                return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
            }
            return am.isInLockTaskMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    private void tryStopLockTask(Activity activity) {
        try {
            activity.stopLockTask();
        } catch (Exception ignored) {
            // No fatal.
        }
    }

}
