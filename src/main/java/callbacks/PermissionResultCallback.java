/*
 * Receives the grant map from a multiple-permission request and routes it by kind to the owning
 * activity. The map itself is never read, because each activity checks the permission state again
 * itself. Kind 23 rechecks the wizard's current step, kind 24 resumes the splash screen's checks,
 * and any other kind does nothing.
 */
package callbacks;

import androidx.activity.result.ActivityResultCallback;

import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;
import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

import java.util.Map;

/**
 * Result of the runtime permission request: kind 23 for PermissionWizardActivity, 24 for
 * SplashActivity.
 */
public final class PermissionResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final Object activity;
    public final int kind;

    public PermissionResultCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        switch (kind) {
            case 23: {
                // The same re-check as the wizard's onResume: advance when granted, else redraw.
                PermissionWizardActivity wizard = (PermissionWizardActivity) activity;
                // The bound check keeps get() from throwing when currentStep has already passed
                // the last pending permission; in that case the wizard just redraws through
                // showCurrentStep.
                if (wizard.currentStep < wizard.pendingPermissions.size()
                        && wizard.isPermissionGranted((Integer) wizard.pendingPermissions.get(wizard.currentStep))) {
                    wizard.advanceStep();
                } else {
                    wizard.showCurrentStep();
                }
                return;
            }
            case 24:
                // Granted or not, startup goes on with the next requirement.
                ((SplashActivity) activity).continueRequirementChecks();
                return;
        }
    }
}
