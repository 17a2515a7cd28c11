/*
 * Each main-screen button gets its own instance holding the activity and an action code, and
 * onClick routes that code to a MainActivity method or a system settings intent. Intent start
 * failures are caught, some with a fallback to the general settings screen. Action 4 tears down
 * kiosk mode and device ownership before asking the system to uninstall. Actions 0 and 6 do the
 * same thing, and unlisted codes such as 5 fall into the panel-mode branch.
 */
package app.remote;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.accessibility.AppSupport;
import app.config.StreamMode;
import app.config.TechSettings;

import com.cytavia.oxiplayfull.ui.MainActivity;

import player.ui.KioskController;

/**
 * Buttons of the main screen. 0 opens manual setup, 1 leaves installer mode, 2 system settings, 3
 * home settings, 4 uninstall, 6 the manual URL, 7 network settings, 8 overlay settings, and any other
 * value switches to panel mode.
 */
public final class MainClickListener implements View.OnClickListener {

  public final int action;
  public final MainActivity activity;

  public MainClickListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0:
        {
          MainActivity activity = this.activity;
          TechSettings settings = activity.techSettings;
          // Opens the URL entry dialog prefilled with the stored manual URL; action 6 below does
          // the same.
          activity.showUrlEntryDialog(settings.getManualUrl());
          return;
        }
      case 1:
        {
          this.activity.exitInstallerMode();
          return;
        }
      case 2:
        {
          Context context = this.activity;
          try {
            // No fallback: if general settings cannot be started, nothing happens.
            context.startActivity(new Intent("android.settings.SETTINGS").addFlags(268435456));
          } catch (Exception e1) {}
          return;
        }
      case 3:
        {
          Context context = this.activity;
          try {
            // Falls back to general settings; a second failure is ignored.
            context.startActivity(new Intent("android.settings.HOME_SETTINGS").addFlags(268435456));
          } catch (Exception e1) {
            try {
              context.startActivity(new Intent("android.settings.SETTINGS").addFlags(268435456));
            } catch (Exception e2) {}
          }
          return;
        }
      case 4:
        {
          // Leave kiosk mode, give up device ownership and ask to uninstall the app.
          MainActivity activity = this.activity;
          // Kiosk mode is left before device ownership is given up.
          KioskController.exitKioskMode(activity);
          KioskController kiosk = activity.kioskManager;
          // The policy steps run only for a device owner, each in its own try block so one failure
          // does not skip the rest.
          if (kiosk.isDeviceOwner()) {
            Context context = kiosk.context;
            ComponentName admin = kiosk.adminComponent;
            DevicePolicyManager policyManager = kiosk.policyManager;
            if (policyManager != null) {
              try {
                // Preferred activities and lock-task packages are cleared while the app is still
                // device owner, before ownership is released.
                policyManager.clearPackagePersistentPreferredActivities(admin, context.getPackageName());
              } catch (Exception e1) {}
            }
            if (policyManager != null) {
              try {
                policyManager.setLockTaskPackages(admin, new String[0]);
              } catch (Exception e1) {}
            }
            if (policyManager != null) {
              try {
                // Of the three policy calls, only a failure here is logged.
                policyManager.clearDeviceOwnerApp(context.getPackageName());
              } catch (Exception e1) {
                Log.w("KioskManager", "clearDeviceOwner failed: " + e1.getMessage());
              }
            }
          }
          // The playback service is stopped before the uninstall request.
          AppSupport.stopPlaybackService(activity);
          try {
            // Asks the system to uninstall this package; if that fails, general settings is tried,
            // and a second failure is ignored.
            activity.startActivity(new Intent("android.intent.action.DELETE",
                Uri.parse("package:" + activity.getPackageName())).addFlags(268435456));
          } catch (Exception e1) {
            try {
              activity.startActivity(new Intent("android.settings.SETTINGS").addFlags(268435456));
            } catch (Exception e2) {}
          }
          return;
        }
      case 6:
        {
          MainActivity activity = this.activity;
          activity.showUrlEntryDialog(activity.techSettings.getManualUrl());
          return;
        }
      case 7:
        {
          this.activity.openNetworkSettings();
          return;
        }
      case 8:
        {
          this.activity.openOverlaySettings();
          return;
        }
      default:
        {
          MainActivity activity = this.activity;
          TechSettings settings = activity.techSettings;
          // The mode is stored before startPlayback() runs, so the service sees PANEL.
          settings.setSetupMode(StreamMode.PANEL);
          View dashboard = activity.modeDashboard;
          // The dashboard is hidden before playback starts.
          dashboard.setVisibility(View.GONE);
          activity.startPlayback();
          return;
        }
    }
  }
}
