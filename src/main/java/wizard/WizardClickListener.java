/*
 * A click handler shared by the permission wizard's buttons, with kind choosing the button. It
 * reads and changes the wizard's state directly: the list of pending steps, the current index, the
 * awaitingReturn flag and advanceStep. Granting a step either launches the runtime permission
 * request or opens a system settings screen for this package.
 */
package wizard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;

/**
 * Wizard buttons: 0 "Conceder permiso" for the current step, 1 "Siguiente"/"Finalizar",
 * 2 "Omitir este permiso".
 */
public final class WizardClickListener implements View.OnClickListener {
    public final PermissionWizardActivity activity;
    public final int kind;

    public WizardClickListener(PermissionWizardActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        PermissionWizardActivity a = activity;
        switch (kind) {
            case 0: {
                // pendingPermissions holds the step codes still to be asked for, read here as
                // Integer, and currentStep must index one of its entries.
                int step = (Integer) a.pendingPermissions.get(a.currentStep);
                // Step 1 uses the in-app runtime permission request, so awaitingReturn is left
                // unchanged for it.
                if (step == 1) {
                    a.permissionLauncher.launch(a.getMissingPermissions());
                    return;
                }
                // Any code other than 2, 3 or 4 opens the unknown-sources screen; for example,
                // step 3 opens the battery optimisation request.
                String action = step == 2 ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                        : step == 3 ? Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        : step == 4 ? Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        : Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
                // onResume re-checks the step when the user comes back from the settings screen.
                a.awaitingReturn = true;
                try {
                    // The package: URI points the settings screen at this app's own entry rather
                    // than at the general list.
                    a.startActivity(new Intent(action, Uri.parse("package:" + a.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // Some TV boxes lack the screen: the step is passed over like "Omitir".
                    a.awaitingReturn = false;
                    a.advanceStep();
                }
                return;
            }
            // Next and Skip both just move on; the step is neither granted nor checked here.
            case 1:
            case 2:
                a.advanceStep();
                return;
        }
    }
}
