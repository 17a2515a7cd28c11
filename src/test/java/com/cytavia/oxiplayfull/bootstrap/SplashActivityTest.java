/*
 * Robolectric tests for the app's start path. On a first run, PermissionWizardActivity walks
 * through five steps and then opens MainActivity. On later starts, SplashActivity either shows a
 * chain of requirement dialogs or, on a TV box, skips them. The helpers act as the user:
 * allowPermissions answers the last runtime request, leaveAndReturn pauses and resumes an activity
 * so it re-checks its step, clickOpening captures the started intent, and button checks which
 * dialog is on screen. The tests share the "oxi_setup" preference "wizard_done": wizardDone sets
 * it before launch so the wizard is skipped, and the first test expects the wizard to set it at
 * the end.
 */
package com.cytavia.oxiplayfull.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Splash (TV-box detection, runtime permissions, the four requirement dialogs) and the first-run wizard. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A fresh AppHost per test holds the application and the current activity; every test reads
     * host.activity after host.launch().
     */
    @Rule public final AppHost host = new AppHost();
    private final String pkg = host.app.getPackageName();

    /**
     * Must run before host.launch(), since the start path reads this flag to choose Splash over
     * the wizard.
     */
    private void wizardDone() {
        host.app.getSharedPreferences("oxi_setup", 0).edit().putBoolean("wizard_done", true).commit();
    }

    /** The user allows what Android's permission request asks. */
    private void allowPermissions(Activity activity) {
        // Reads the request before granting, because its code and permission list must be passed
        // back exactly as the activity sent them.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Permissions are granted before the callback is delivered, so any check the activity
        // makes inside the callback already sees them granted.
        host.grantRuntimePermissions();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as allowed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Gives the activity 100 ms of app time to move on to its next step or dialog after the
        // result.
        host.run(100);
    }

    /** The user goes to the system screen the app opened and comes back. */
    private static void leaveAndReturn(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Runs the work that onResume posted, so a step change is visible before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks without letting the host follow the system screen it opens; returns what was started. */
    private Intent clickOpening(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
        // the next start, or null when nothing was started.
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** The button of the dialog on screen, which must be the one titled so. */
    private static View button(String title, int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(title, dialog.isShowing());
        // The title is the assertion message, so a dialog shown out of order fails here instead of
        // the wrong button being clicked.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog.getButton(which);
    }

    @Test
    public void firstRunGoesThroughTheWizardStepsToTheMainScreen() {
        host.launch();
        PermissionWizardActivity wizard = (PermissionWizardActivity) host.activity;
        // The wizard has five steps, and the next button stays hidden until the current step is
        // granted.
        assertEquals("Paso 1 de 5", wizard.stepText.getText().toString());
        assertEquals("Notificaciones y multimedia", wizard.titleText.getText().toString());
        assertEquals(View.GONE, wizard.nextButton.getVisibility());
        host.click(wizard.grantButton);
        allowPermissions(wizard);

        assertEquals("Mostrar sobre otras apps", wizard.titleText.getText().toString());
        // The grant button opens the overlay settings for this package only, as the data string
        // "package:" plus the package name.
        Intent settings = clickOpening(wizard.grantButton);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + pkg, settings.getDataString());
        // Overlay access is granted before the return, so the resume re-check moves the wizard on
        // to step 3.
        ShadowSettings.setCanDrawOverlays(true);
        leaveAndReturn(wizard);

        assertEquals("Sin optimización de batería", wizard.titleText.getText().toString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // granted meanwhile: the step shows it
        // Skipping step 3 lands on step 4, which was already granted, so it shows "✓ Concedido",
        // hides its grant button and leaves only next.
        host.click(wizard.skipButton);
        assertEquals("Paso 4 de 5", wizard.stepText.getText().toString());
        assertEquals("✓ Concedido", wizard.statusText.getText().toString());
        assertEquals(View.GONE, wizard.grantButton.getVisibility());
        host.click(wizard.nextButton);

        assertEquals("Instalar actualizaciones", wizard.titleText.getText().toString());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, clickOpening(wizard.grantButton).getAction());
        // Returning without the grant keeps step 5 pending, and "wizard_done" stays false until
        // skip is pressed on this last step.
        leaveAndReturn(wizard); // came back without allowing it
        assertEquals("Pendiente", wizard.statusText.getText().toString());
        assertFalse(host.app.getSharedPreferences("oxi_setup", 0).getBoolean("wizard_done", false));
        host.click(wizard.skipButton);

        assertTrue(host.app.getSharedPreferences("oxi_setup", 0).getBoolean("wizard_done", false));
        assertTrue(host.activity instanceof MainActivity);
    }

    @Test
    public void phoneAsksForPermissionsAndEachRequirementThenOpensTheMainScreen() {
        wizardDone();
        // Registering a resolver for the overlay intent makes that settings screen reachable; no
        // battery settings screen is registered, which leads to the "Ajuste no disponible" dialog.
        ResolveInfo settingsApp = new ResolveInfo(); // this box has the overlay settings screen
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.Overlay";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + pkg)), settingsApp);
        host.launch();
        SplashActivity splash = (SplashActivity) host.activity;
        // With the default device model, Splash does not treat the device as a TV box and shows
        // the dialog chain.
        assertFalse(splash.isTvBox);
        host.click(button("Permisos necesarios", AlertDialog.BUTTON_POSITIVE));
        allowPermissions(splash);

        Intent overlay = clickOpening(button("Permiso superpuesto", AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // canDrawOverlays stays false on return, yet Splash moves on to the next requirement
        // instead of asking again.
        leaveAndReturn(splash); // not allowed there: the step is passed over
        host.click(button("Bloqueo de interrupciones", AlertDialog.BUTTON_NEGATIVE));
        host.click(button("Optimizacion de bateria", AlertDialog.BUTTON_POSITIVE));
        // but no battery settings screen
        host.click(button("Ajuste no disponible", AlertDialog.BUTTON_POSITIVE));
        host.click(button("Alarmas exactas", AlertDialog.BUTTON_NEGATIVE));
        // The 500 ms let Splash hand over to MainActivity after the last dialog is answered.
        host.run(500);
        assertTrue(host.activity instanceof MainActivity);

        // The answers are kept: the next start goes straight on.
        ShadowDialog.reset();
        // This is a second launch in the same test: the stored answers and flags make Splash show
        // no dialog at all.
        host.launch();
        host.run(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(host.activity instanceof MainActivity);
    }

    @Test
    public void tvBoxFoundByItsModelSkipsTheDialogsAndOpensTheMainScreen() {
        wizardDone();
        // The model must be set before launch, because the TV-box check happens when Splash
        // starts.
        ShadowBuild.setModel("X96 Max");
        host.launch();
        SplashActivity splash = (SplashActivity) host.activity;
        assertTrue(splash.isTvBox);
        // A TV box still asks for runtime permissions; only the requirement dialogs are dropped.
        allowPermissions(splash);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(host.activity instanceof MainActivity);
        // On a TV box, Splash records the overlay, battery and notification-policy steps as
        // skipped in its setupFlags.
        assertTrue(splash.setupFlags.isOverlaySkipped() && splash.setupFlags.isBatterySkipped()
                && splash.setupFlags.isNotificationPolicySkipped());
    }

}
