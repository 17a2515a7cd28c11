/*
 * Robolectric tests of the technician dialog, which is reached from the main screen's menu key.
 * Each test starts a MANUAL box, opens the dialog through the channel menu and clicks its buttons.
 * The outcome is read from the dialog's result text, the saved preferences,
 * PanelApiClient.baseUrl, the package installer and the requests logged by the local panel server.
 * Dialogs are looked up by the names passed to host.dialog and host.dialogView.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.api.PanelApiClient;
import stubs.PanelServer;

/** The tech dialog (technician menu → "Menú técnico"): endpoint, update check, settings, installer mode. */
@RunWith(RobolectricTestRunner.class)
public class EndpointDialogTest {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private static final String TECH = "tech_dialog";

    /** The main screen of a MANUAL box, then MENU → "Menú técnico". */
    private MainActivity start() {
        // host.run(1000) lets the main screen settle before the menu key is sent.
        MainActivity main = host.manual("http://127.0.0.1:9/live.ts", "tv").launchMain();
        host.run(1000);
        openTechDialog();
        return main;
    }

    private void openTechDialog() {
        // MENU opens the channel menu, and its autorunSettingsBtn leads into the tech dialog.
        host.press(KeyEvent.KEYCODE_MENU);
        host.click(host.dialogView("channel_menu_dialog", R.id.autorunSettingsBtn));
    }

    private String result() {
        return ((TextView) host.dialogView(TECH, R.id.result)).getText().toString();
    }

    @Test
    public void endpointIsSavedRefusedWhenMalformedAndReset() {
        start();
        EditText input = host.dialogView(TECH, R.id.inputEndpoint);
        // The field starts out holding the production endpoint.
        assertEquals("https://streaming.example/api/", input.getText().toString());

        // A URL with the ftp scheme is refused, and nothing is written to the endpoint
        // preferences.
        input.setText("ftp://panel.local/api/");
        host.click(host.dialogView(TECH, R.id.btnGuardarEndpoint));
        assertEquals("URL inválida. Formato: http(s)://host/.../api/", result());
        assertFalse(host.app.getSharedPreferences("oxiplayfull_api_endpoint", 0).contains("base_url_override"));

        input.setText(" http://127.0.0.1:8099/panel/api ");
        host.click(host.dialogView(TECH, R.id.btnGuardarEndpoint));
        assertEquals("Endpoint guardado.", result());
        assertEquals("http://127.0.0.1:8099/panel/api/", PanelApiClient.baseUrl);

        // The production reset puts the default URL back both in the field and in the client.
        host.click(host.dialogView(TECH, R.id.btnProduccion));
        assertEquals("Endpoint de producción restablecido.", result());
        assertEquals("https://streaming.example/api/", input.getText().toString());
        assertEquals("https://streaming.example/api/", PanelApiClient.baseUrl);
    }

    @Test
    public void updateCheckInstallsAVerifiedApkAndRefusesAWrongOne() throws Exception {
        // The panel server gets no media folder here; only its update API is used.
        PanelServer panel = host.standIn(null);
        start();
        EditText input = host.dialogView(TECH, R.id.inputEndpoint);
        input.setText(panel.apiUrl());
        host.click(host.dialogView(TECH, R.id.btnGuardarEndpoint));

        // Until the user allows installing unknown apps, the check sends them to that setting.
        host.click(host.dialogView(TECH, R.id.btnActualizar));
        assertEquals("Autoriza 'instalar apps desconocidas' y reintenta.", result());
        // Setting this flag on Robolectric's package manager lets the next check go past the
        // unknown-apps gate.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);

        host.click(host.dialogView(TECH, R.id.btnActualizar));
        // With no newer version listed, the check reports the app as up to date.
        assertTrue(host.runUntil(10000, () -> result().equals("La aplicación ya está actualizada.")));

        File apk = tmp.newFile("oxiplay-2.apk");
        Files.write(apk.toPath(), "PK release 2".getBytes());
        // Listing version code 2, which is above the installed code 1, makes the check download
        // that file and start an install.
        panel.set("update.1.file", apk.getPath());
        panel.set("update.1.version_code", "2");
        panel.set("update.1.version_name", "1.1");
        host.click(host.dialogView(TECH, R.id.btnActualizar));
        assertTrue(host.runUntil(10000, () -> result().equals("Instalando versión 1.1 (2)…")));
        // Exactly one install session exists, and it is for this app's own package.
        List<PackageInstaller.SessionInfo> sessions = host.app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(host.app.getPackageName(), sessions.get(0).getAppPackageName());

        // Release 3's file has release 2's name: the panel serves release 2's bytes for it.
        File other = new File(tmp.newFolder("r3"), apk.getName());
        Files.write(other.toPath(), "PK release 3".getBytes());
        panel.set("update.2.file", other.getPath());
        panel.set("update.2.version_code", "3");
        host.click(host.dialogView(TECH, R.id.btnActualizar));
        // The served bytes do not match release 3's SHA-256, so the update ends in an IOException
        // and no second session is opened.
        assertTrue(host.runUntil(10000, () -> result().startsWith("Error al actualizar:")));
        assertEquals("Error al actualizar: IOException (SHA-256 no coincide)", result());
        assertEquals(1, host.app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Each report is reduced to status:version_code, and up_to_date and failed carry no
        // version code.
        List<String> reports = panel.requests().stream().filter(r -> r.path().equals("/api/v2/update/report"))
                .map(r -> r.fields().get("status") + ":" + r.fields().getOrDefault("version_code", "")).collect(Collectors.toList());
        assertEquals(List.of("up_to_date:", "downloading:2", "installing:2", "downloading:3", "failed:"), reports);
        PanelServer.Request listing = panel.requests().stream().filter(r -> r.path().equals("/api/v2/update/versions")).findFirst().get();
        // The version listing sends the service's device id and the installed version code, 1.
        assertEquals(host.playbackService().deviceId, listing.fields().get("device_id"));
        assertEquals("1", listing.fields().get("current_version_code"));
    }

    @Test
    public void settingsButtonsOpenTheirScreensAndCloseCloses() {
        start();
        // Each button is paired with the settings action at the same index.
        int[] buttons = {R.id.btnNetworkSettings, R.id.btnOverlaySettings, R.id.btnKioskSettings};
        String[] screens = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION};
        for (int i = 0; i < buttons.length; i++) {
            // Every settings button closes the dialog, so it is opened again before the next
            // button is tried.
            if (i > 0) openTechDialog();
            host.dialogView(TECH, buttons[i]).performClick();
            assertEquals(screens[i], shadowOf(host.app).getNextStartedActivity().getAction());
            host.run(100);
            assertNull(host.dialog(TECH));
        }
        openTechDialog();
        host.click(host.dialogView(TECH, R.id.btnCerrarMenu));
        assertNull(host.dialog(TECH));
    }

    @Test
    public void installerModeReleasesTheBoxForTenMinutes() {
        MainActivity main = start();
        // The main screen starts in lock task (kiosk) mode.
        assertTrue(shadowOf(main).isLockTask());
        host.click(host.dialogView(TECH, R.id.btnInstallerMode));
        // The deadline is stored in elapsed-realtime milliseconds, so changes to the wall clock do
        // not move it; being more than 590000 ms ahead shows that about ten minutes were set.
        long until = main.installerWindow.prefs.getLong("installer_mode_until_elapsed_ms", 0);
        assertTrue(until - SystemClock.elapsedRealtime() > 590000);
        assertFalse(shadowOf(main).isLockTask());
        // Installer mode also stops the playback service and unbinds the screen from it.
        assertNull(host.playbackService());
        assertFalse(main.isBound);
        assertEquals(View.VISIBLE, main.installerOverlay.getVisibility());
        // The overlay counts down in minutes, and just after the start it reads 9 min.
        assertTrue(main.installerText.getText().toString().startsWith("La transmisión se reanuda sola en 9 min"));
    }
}
