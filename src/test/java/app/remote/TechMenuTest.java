package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.StreamMode;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.SoundCard;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/** The technician menu (MENU key on the main screen): its status text and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundCard.class)
public class TechMenuTest {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Fragment tags of the menu and the URL entry dialog; host.dialog returns null for a tag once
     * its dialog is gone, which is how each test checks that a button closed it.
     */
    private static final String MENU = "channel_menu_dialog";
    private static final String URL = "url_entry_dialog";

    @Test
    public void menuShowsThePanelStatusAndItsButtonsAct() throws Exception {
        File media = tmp.newFolder("media");
        AppHost.wav(new File(media, "live.wav"), 20);
        PanelServer panel = host.standIn(media, "stream.url", "{base}/media/live.wav");
        host.panel(panel.apiUrl()).launchMain();
        host.run(1000);
        // Waits up to 10 s of app time for the service to take the panel's URL, so the menu is
        // only opened once the status has a stream to report.
        assertTrue(host.runUntil(10000, () -> host.playbackService().streamUrl.endsWith("live.wav")));

        host.press(KeyEvent.KEYCODE_MENU);
        // textOf joins the visible, non-empty TextViews with newlines, so each field below is
        // matched as a line starting after a newline.
        String text = AppHost.textOf(host.dialog(MENU).requireDialog());
        assertTrue(text, text.startsWith("Modo: Panel"));
        assertTrue(text, text.contains("\nEstado: ") && text.contains("\nVideo: midiendo") && text.contains("\nRed: "));
        // The first Panel line carries the stream URL taken from the panel, and a second Panel
        // line with an http address follows right after it; the next check expects port 8080 and a
        // PIN on that line.
        assertTrue(text, text.contains("\nPanel: " + panel.baseUrl() + "/media/live.wav\nPanel: http://"));
        assertTrue(text, text.contains(":8080  (PIN "));
        assertTrue(text, text.contains("\nEquipo: " + host.playbackService().deviceId + " · v1.0"));
        // In panel mode the stream setup button is hidden; the manual-mode test below clicks it.
        assertEquals(View.GONE, host.dialogView(MENU, R.id.setupStreamBtn).getVisibility());

        // performClick is used instead of host.click because click's drain would consume the
        // started activity that the next line reads.
        host.dialogView(MENU, R.id.tech_network_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        host.run(100);
        assertNull(host.dialog(MENU));

        // KEYCODE_SETTINGS opens the same menu, whose debugBtn then reads Cerrar and only closes
        // it.
        host.press(KeyEvent.KEYCODE_SETTINGS);
        assertEquals("Cerrar", ((TextView) host.dialogView(MENU, R.id.debugBtn)).getText().toString());
        host.click(host.dialogView(MENU, R.id.debugBtn));
        assertNull(host.dialog(MENU));

        // ESCAPE also opens the menu; autorunSettingsBtn replaces it with the dialog tagged
        // tech_dialog.
        host.press(KeyEvent.KEYCODE_ESCAPE);
        host.click(host.dialogView(MENU, R.id.autorunSettingsBtn));
        assertNull(host.dialog(MENU));
        assertTrue(host.dialog("tech_dialog").requireDialog().isShowing());
    }

    @Test
    public void resetGoesBackToTheDashboardFromWhichANewUrlPlaysAsTv() throws Exception {
        File media = tmp.newFolder("media");
        AppHost.wav(new File(media, "tv.wav"), 20);
        PanelServer panel = host.standIn(media);
        MainActivity main = host.manual("http://127.0.0.1:9/live.ts", "radio").launchMain();
        host.run(1000);
        assertNotNull(main.playerView.getPlayer());
        host.press(KeyEvent.KEYCODE_MENU);
        // setupStreamBtn swaps the menu for the URL dialog, prefilled with the stored manual URL;
        // btnVolverModo then closes it without changes.
        host.click(host.dialogView(MENU, R.id.setupStreamBtn));
        assertNull(host.dialog(MENU));
        assertEquals("http://127.0.0.1:9/live.ts", ((EditText) host.dialogView(URL, R.id.urlInput)).getText().toString());
        host.click(host.dialogView(URL, R.id.btnVolverModo));
        assertNull(host.dialog(URL));

        host.press(KeyEvent.KEYCODE_MENU);
        // The reset confirmation is a plain AlertDialog, not a tagged fragment, so it is read
        // through ShadowDialog's latest dialog.
        host.click(host.dialogView(MENU, R.id.viewIdeasBtn));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.textOf(confirm).contains("Restablecer configuración"));
        // Confirming clears the mode to NONE, stops the service (drain destroys the instance on
        // the stop request, so playbackService turns null), unbinds, detaches the player and shows
        // the dashboard.
        host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(StreamMode.NONE, main.techSettings.getSetupMode());
        assertNull(host.playbackService());
        assertFalse(main.isBound);
        assertNull(main.playerView.getPlayer());
        assertEquals(View.VISIBLE, main.modeDashboard.getVisibility());

        // Unbound now: the new URL starts the service again (a new instance takes the bind).
        host.createService();
        host.click(main.findViewById(R.id.dash_settings_button));
        EditText input = host.dialogView(URL, R.id.urlInput);
        String url = panel.baseUrl() + "/media/tv.wav";
        input.setText(url);
        // Testing the connection offers a choice list; clicking item 0 picks the first entry,
        // which the asserts below show ends in tv mode.
        host.click(host.dialogView(URL, R.id.btnProbarConexion));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.run(100);
        // A new service instance must be bound, play the entered URL as tv, and own the very
        // player the view shows; in tv mode the radio face stays hidden.
        assertTrue(host.plays(10000));
        assertTrue(main.isBound);
        assertEquals("tv", host.playbackService().getEngine().snapshot().mode);
        assertEquals(url, host.playbackService().streamUrl);
        assertSame(host.playbackService().getEngine().player, main.playerView.getPlayer());
        assertEquals(View.GONE, main.radioFace.getVisibility());
    }
}
