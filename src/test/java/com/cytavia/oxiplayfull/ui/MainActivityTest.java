/*
 * Tests MainActivity as the kiosk HOME screen against a PanelServer whose API URL is set as the
 * endpoint before each test. start() opens the screen and lets it settle for 500 ms. Other helpers
 * seed preferences or the package manager before start(): installerMode writes an installer
 * window, and anotherLauncher registers a second HOME app. Each test then checks one behaviour:
 * the dashboard, the installer overlay and its countdown, the home hint, device-owner lock task,
 * and picture format. The "oxiplayfull_tech_settings" preferences hold the setup mode and picture
 * format the screen reads.
 */
package com.cytavia.oxiplayfull.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.kiosk.OxiDeviceAdminReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/** The main kiosk screen: dashboard, installer overlay, kiosk lock, device-owner HOME, home hint, picture format, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runtime permissions are granted, so the screen opens without the permission flow.
     */
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    private final SharedPreferences tech = host.app.getSharedPreferences("oxiplayfull_tech_settings", 0);
    private PanelServer panel;

    @Before
    public void panel() throws Exception {
        panel = host.standIn(null);
        host.endpoint(panel.apiUrl());
    }

    /** The box opens its HOME screen. */
    private MainActivity start() {
        // The 500 ms run gives the screen time to finish its start-up work before assertions.
        host.open(new Intent(host.app, MainActivity.class));
        host.run(500);
        return (MainActivity) host.activity;
    }

    /** Clicks without letting the host follow the system screen it opens; returns what was started. */
    private Intent clickOpening(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    private void installerMode(long ms) {
        // The same boot count, 7, is written to global settings and to the installer preferences
        // so the two match; the window's end is stored on the elapsedRealtime clock, ms from now.
        Settings.Global.putInt(host.app.getContentResolver(), "boot_count", 7);
        host.app.getSharedPreferences("oxiplayfull_installer_mode", 0).edit()
                .putLong("installer_mode_until_elapsed_ms", SystemClock.elapsedRealtime() + ms)
                .putInt("installer_mode_boot_count", 7).commit();
    }

    /** Another launcher is installed, so the app is not the box's only HOME. */
    private void anotherLauncher() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.other.launcher";
        launcher.activityInfo.name = "com.other.launcher.Home";
        // Registered for the MAIN/HOME intent, so two HOME activities resolve and the home hint
        // has a reason to appear.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
    }

    @Test
    public void dashboardPlaysFromThePanelOrOpensTheManualUrlDialogAndBackIsSwallowed() {
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.modeDashboard.getVisibility());
        String hint = ((TextView) main.findViewById(R.id.dash_ip)).getText().toString();
        // The dashboard shows the box's address ending in port 8080 and the PIN, separated by
        // spaced dots.
        assertTrue(hint, hint.endsWith(":8080   ·   PIN 1991"));
        // BACK is swallowed: the activity is not finishing afterwards.
        host.press(KeyEvent.KEYCODE_BACK);
        assertFalse(main.isFinishing());

        host.click(main.findViewById(R.id.dash_settings_button));
        host.dialog("url_entry_dialog").dismiss();
        // Play stores "panel" as setup_mode and hides the dashboard; polling starts within 5 s of
        // app time.
        host.click(main.findViewById(R.id.dash_play_button));
        assertEquals("panel", tech.getString("setup_mode", null));
        assertEquals(View.GONE, main.modeDashboard.getVisibility());
        assertTrue(host.runUntil(5000, () -> panel.requests().stream().anyMatch(r -> r.path().equals("/api/tvbox/check"))));
    }

    @Test
    public void installerOverlayCountsDownAndItsButtonsWork() {
        // 125000 ms is 2 min 5 s, so the countdown text starts with "2 min".
        installerMode(125_000);
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.installerOverlay.getVisibility());
        String countdown = main.installerText.getText().toString();
        assertTrue(countdown, countdown.startsWith("La transmisión se reanuda sola en 2 min "));
        // Two seconds later the text must differ, which shows the countdown refreshes on its own.
        host.run(2000);
        assertFalse(countdown.equals(main.installerText.getText().toString()));

        // Opening the Wi-Fi settings releases lock task so the system screen can be used.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, clickOpening(main.findViewById(R.id.inst_network_button)).getAction());
        assertFalse(shadowOf(main).isLockTask()); // released so the installer can use the system screen
        Intent overlay = clickOpening(main.findViewById(R.id.inst_overlay_button));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + host.app.getPackageName(), overlay.getDataString());
        host.click(main.findViewById(R.id.inst_url_button));
        host.dialog("url_entry_dialog").dismiss();

        // Start ends installer mode: it clears every installer preference, hides the overlay,
        // shows the dashboard and locks the task again.
        host.click(main.findViewById(R.id.inst_start_button));
        assertEquals(View.GONE, main.installerOverlay.getVisibility());
        assertEquals(View.VISIBLE, main.modeDashboard.getVisibility());
        assertTrue(host.app.getSharedPreferences("oxiplayfull_installer_mode", 0).getAll().isEmpty());
        assertTrue(shadowOf(main).isLockTask());

        // A 1500 ms window is shorter than the 2500 ms run that follows, so the overlay closes by
        // itself.
        installerMode(1_500); // the countdown ends installer mode by itself
        main = start();
        assertEquals(View.VISIBLE, main.installerOverlay.getVisibility());
        host.run(2500);
        assertEquals(View.GONE, main.installerOverlay.getVisibility());
        assertEquals(View.VISIBLE, main.modeDashboard.getVisibility());
    }

    @Test
    public void homeHintComesAfter4sUntilTheUserSaysNever() {
        anotherLauncher();
        tech.edit().putString("setup_mode", "panel").commit();
        MainActivity main = start();
        assertNull(ShadowDialog.getLatestDialog());
        // The hint dialog appears only after 4000 ms; none is showing right after start.
        host.run(4000);
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals("Pantalla de inicio", ((TextView) hint.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The neutral button stores home_hint_never, and the next start shows no hint even after 4
        // s.
        host.click(hint.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(host.app.getSharedPreferences("oxiplayfull_boot", 0).getBoolean("home_hint_never", false));

        ShadowDialog.reset();
        start();
        host.run(4000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deviceOwnerBoxLocksTheTaskAndKeepsTheAppAsHome() {
        ComponentName admin = new ComponentName(host.app, OxiDeviceAdminReceiver.class);
        DevicePolicyManager dpm = host.app.getSystemService(DevicePolicyManager.class);
        // Device owner plus notification-policy access lets the screen lock the task and set the
        // interruption filter.
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        MainActivity main = start();

        assertTrue(shadowOf(main).isLockTask());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                host.app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        // Only this package is allowed in lock task mode.
        assertArrayEquals(new String[] {host.app.getPackageName()}, dpm.getLockTaskPackages(admin));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        // The app sets a persistent preferred HOME activity, and it must be MainActivity alone.
        shadowOf(host.app.getPackageManager()).getPersistentPreferredActivities(filters, homes, host.app.getPackageName());
        assertEquals(List.of(new ComponentName(host.app, MainActivity.class)), homes);
    }

    @Test
    public void pictureFormatFollowsTheStoredSetting() {
        tech.edit().putString("formato_imagen", "LLENAR").commit();
        MainActivity main = start();
        // The resize modes are media3's AspectRatioFrameLayout constants: 3 is fill, 4 is zoom and
        // 0 is fit.
        assertEquals(3, main.playerView.getResizeMode());
        tech.edit().putString("formato_imagen", "ZOOM").commit();
        host.run(5500); // the next status refresh
        assertEquals(4, main.playerView.getResizeMode());
        // Matching is case-sensitive: "zoom" is not recognised and falls back to fit.
        tech.edit().putString("formato_imagen", "zoom").commit(); // unknown: fit
        host.run(5000);
        assertEquals(0, main.playerView.getResizeMode());
    }
}
