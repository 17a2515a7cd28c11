/*
 * Thin layer over KioskController for the app's screens, plus two navigation helpers: one opens
 * the device home screen and one restarts the app at SplashActivity.
 */
package com.cytavia.oxiplayfull.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

public class KioskSessionManager {

    private final KioskController kioskController;

    public KioskSessionManager(KioskController kioskController) {
        this.kioskController = kioskController;
    }

    public void applyKiosk(Activity activity) {
        kioskController.apply(activity, true);
    }

    public void releaseForInstallerMode(Activity activity) {
        // Installer mode needs both steps: lock task stopped and the saved notification filter
        // restored.
        kioskController.exitKiosk(activity);
        kioskController.allowNotifications(activity);
    }

    public void launchHome(Activity activity) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(homeIntent);
    }

    public void relockNow(Context context) {
        Intent launch = new Intent(context, SplashActivity.class);
        // NEW_TASK lets a context that is not an activity start SplashActivity, and CLEAR_TASK
        // removes the existing task's activities so the app restarts from the splash screen.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launch);
    }
}
