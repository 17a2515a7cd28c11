/*
 * Click handler for the dialog that lists missing runtime permissions. It first records in the
 * splash's setup flags that a runtime request was made, then hands all the missing permission
 * names to the splash's launcher as one array request.
 */
package splash;

import android.content.DialogInterface;

import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

import java.util.ArrayList;

/**
 * "Continuar" of the runtime permission dialog: asks Android for the missing permissions.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public final ArrayList<String> missing;

    public PermissionDialogListener(SplashActivity activity, ArrayList<String> missing) {
        this.activity = activity;
        this.missing = missing;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setupFlags.setRuntimeRequested(true);
        activity.permissionLauncher.launch(missing.toArray(new String[0]));
    }
}
