/*
 * Carries out SplashActivity's setting steps from dialog buttons. Kinds 0, 5, 7 and 9 record which
 * setting is pending and open its system screen, each paired with a skip kind (4, 6, 8, 10) used
 * when that screen can't be opened. A skip kind marks its step as skipped in setupFlags and
 * resumes the requirement checks. onClick just calls run, so the same object serves as a button
 * and as the fallback action.
 */
package splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

/**
 * Buttons of SplashActivity's dialogs. 0, 5, 7, 9 open the setting of the overlay, exact alarm,
 * battery and notification-policy steps; 4, 6, 8, 10 continue without that step; 1 leaves.
 * Run as a Runnable, a "continue without" kind is the fallback when the setting can't be opened.
 */
public final class ButtonListener implements DialogInterface.OnClickListener, Runnable {
    public final SplashActivity activity;
    public final int kind;

    public ButtonListener(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        run();
    }

    @Override
    public void run() {
        SplashActivity a = activity;
        // The package: URI makes the overlay, exact-alarm and battery screens open on this app;
        // the notification-policy screen is opened without it.
        Uri pkg = Uri.parse("package:" + a.getPackageName());
        // Any other kind, such as 2 or 3, does nothing.
        switch (kind) {
            case 0:
                openSetting("overlay", new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg), 4);
                return;
            case 1:
                a.finish();
                return;
            case 4:
                a.setupFlags.setOverlaySkipped(true);
                a.continueRequirementChecks();
                return;
            case 5:
                openSetting("exact_alarm", new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg), 6);
                return;
            case 6:
                // Unlike the other skip setters, this one takes no flag.
                a.setupFlags.setExactAlarmSkipped();
                a.continueRequirementChecks();
                return;
            case 7:
                openSetting("battery", new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg), 8);
                return;
            case 8:
                a.setupFlags.setBatterySkipped(true);
                a.continueRequirementChecks();
                return;
            case 9:
                openSetting("notification_policy", new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 10);
                return;
            case 10:
                a.setupFlags.setNotificationPolicySkipped(true);
                a.continueRequirementChecks();
                return;
        }
    }

    /** onResume checks the setting named by pendingSettingKey when the user comes back. */
    private void openSetting(String key, Intent intent, int skipKind) {
        // The key is stored before the launch and stays set even when the launch fails.
        activity.pendingSettingKey = key;
        if (!activity.launchSettingsIntent(intent)) {
            // Example: if kind 5 can't open the exact-alarm settings, the dialog offered carries
            // kind 6, which marks exact alarms skipped and continues the checks.
            activity.showSettingUnavailableDialog(new ButtonListener(activity, skipKind));
        }
    }
}
