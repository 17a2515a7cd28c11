/*
 * Wraps the kiosk lock for one activity. Construction resolves the application context, the
 * device-admin component and the policy manager. Device-owner status comes from the policy
 * manager, and locking is delegated to the kiosk package's controller. The static release methods
 * build a fresh controller inside KioskSessionManager, so they need no instance.
 */
package player.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.cytavia.oxiplayfull.kiosk.KioskSessionManager;
import com.cytavia.oxiplayfull.kiosk.OxiDeviceAdminReceiver;

/**
 * The main screen's kiosk lock, on top of kiosk.KioskController (lock task, immersive mode,
 * notification block) and KioskSessionManager (its release).
 */
public final class KioskController {
    public final Context context;
    public final ComponentName adminComponent;
    public final DevicePolicyManager policyManager;
    private final Activity activity;
    private final com.cytavia.oxiplayfull.kiosk.KioskController kiosk = new com.cytavia.oxiplayfull.kiosk.KioskController();

    public KioskController(Activity activity) {
        this.activity = activity;
        // The application context serves the system queries; the activity is what gets locked.
        this.context = activity.getApplicationContext();
        this.adminComponent = new ComponentName(context, OxiDeviceAdminReceiver.class);
        // getSystemService can return null, which isDeviceOwner treats as not owner.
        this.policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public boolean isDeviceOwner() {
        // True only when this package itself is the device owner.
        return policyManager != null && policyManager.isDeviceOwnerApp(context.getPackageName());
    }

    public void startKiosk() {
        // Locks the activity given at construction.
        applyLockMode(activity);
    }

    public void applyLockMode(Activity target) {
        kiosk.apply(target, true);
    }

    /** Releases the lock (lock task off, notifications back) so a system screen can open. */
    public static void prepareForSettings(Activity activity) {
        new KioskSessionManager(new com.cytavia.oxiplayfull.kiosk.KioskController()).releaseForInstallerMode(activity);
    }

    /** The same release, before the app gives up device ownership. */
    public static void exitKioskMode(Activity activity) {
        // Has exactly the same effect as prepareForSettings; it does not itself touch device
        // ownership.
        prepareForSettings(activity);
    }
}
