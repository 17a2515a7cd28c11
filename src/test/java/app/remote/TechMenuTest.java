package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.config.StreamMode;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.File;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

/** The technician menu (MENU key on the main screen): its status text and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class TechMenuTest {
    @ClassRule public static final TestRule HOST_FIRST = Screens.hostFirst();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private static final String MENU = "channel_menu_dialog";
    private static final String URL = "url_entry_dialog";

    @Test
    public void menuShowsThePanelStatusAndItsButtonsAct() throws Exception {
        File media = tmp.newFolder("media");
        Screens.wav(new File(media, "live.wav"));
        Properties config = new Properties();
        config.setProperty("media.dir", media.getPath());
        config.setProperty("stream.url", "{base}/media/live.wav");
        try (PanelServer panel = PanelServer.start(0, config)) {
            Screens.endpoint(panel.apiUrl());
            AppHost host = Screens.start("panel", null, null);
            assertTrue(host.runUntil(10000, () -> host.playbackService().streamUrl.endsWith("live.wav")));

            host.press(KeyEvent.KEYCODE_MENU);
            String text = Screens.text(Screens.dialog(host, MENU).requireDialog());
            assertTrue(text, text.startsWith("Modo: Panel"));
            assertTrue(text, text.contains("\nEstado: ") && text.contains("\nVideo: midiendo") && text.contains("\nRed: "));
            assertTrue(text, text.contains("\nPanel: " + panel.baseUrl() + "/media/live.wav\nPanel: http://"));
            assertTrue(text, text.contains(":8080  (PIN "));
            assertTrue(text, text.contains("\nEquipo: " + host.playbackService().deviceId + " · v1.0"));
            assertEquals(View.GONE, Screens.view(host, MENU, R.id.setupStreamBtn).getVisibility());

            Screens.view(host, MENU, R.id.tech_network_button).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
            host.run(100);
            assertNull(Screens.dialog(host, MENU));

            host.press(KeyEvent.KEYCODE_SETTINGS);
            host.click(Screens.view(host, MENU, R.id.debugBtn));
            assertNull(Screens.dialog(host, MENU));

            host.press(KeyEvent.KEYCODE_ESCAPE);
            host.click(Screens.view(host, MENU, R.id.autorunSettingsBtn));
            assertNull(Screens.dialog(host, MENU));
            assertTrue(Screens.dialog(host, "tech_dialog").requireDialog().isShowing());
        }
    }

    /**
     * AppHost keeps handing out the stopped service's binder to later binds; as on Android, a bind
     * after the stop must reach a new instance, made here as AppHost makes the first one.
     */
    private static void newServiceForNextBind(AppHost host) {
        host.service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, PlaybackService.class), host.service.get().onBind(new Intent()));
    }

    @Test
    public void resetGoesBackToTheDashboardFromWhichANewUrlPlaysAsTv() throws Exception {
        File media = tmp.newFolder("media");
        Screens.wav(new File(media, "tv.wav"));
        Properties config = new Properties();
        config.setProperty("media.dir", media.getPath());
        try (PanelServer panel = PanelServer.start(0, config)) {
            AppHost host = Screens.start("manual", "http://127.0.0.1:9/live.ts", "radio");
            MainActivity main = Screens.main(host);
            assertNotNull(main.playerView.getPlayer());
            host.press(KeyEvent.KEYCODE_MENU);
            host.click(Screens.view(host, MENU, R.id.setupStreamBtn));
            assertNull(Screens.dialog(host, MENU));
            assertEquals("http://127.0.0.1:9/live.ts", ((EditText) Screens.view(host, URL, R.id.urlInput)).getText().toString());
            host.click(Screens.view(host, URL, R.id.btnVolverModo));
            assertNull(Screens.dialog(host, URL));

            host.press(KeyEvent.KEYCODE_MENU);
            host.click(Screens.view(host, MENU, R.id.viewIdeasBtn));
            AlertDialog confirm = (AlertDialog) Screens.latest();
            assertTrue(Screens.text(confirm).contains("Restablecer configuración"));
            host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(StreamMode.NONE, main.techSettings.getSetupMode());
            assertNull(host.playbackService());
            assertFalse(main.isBound);
            assertNull(main.playerView.getPlayer());
            assertEquals(View.VISIBLE, main.modeDashboard.getVisibility());

            // Unbound now: the new URL starts the service again.
            newServiceForNextBind(host);
            host.click(main.findViewById(R.id.dash_settings_button));
            EditText input = Screens.view(host, URL, R.id.urlInput);
            String url = panel.baseUrl() + "/media/tv.wav";
            input.setText(url);
            host.click(Screens.view(host, URL, R.id.btnProbarConexion));
            ((AlertDialog) Screens.latest()).getListView().performItemClick(null, 0, 0);
            host.run(100);
            assertTrue(Screens.plays(host, 10000));
            assertTrue(main.isBound);
            assertEquals("tv", host.playbackService().getEngine().snapshot().mode);
            assertEquals(url, host.playbackService().streamUrl);
            assertSame(host.playbackService().getEngine().player, main.playerView.getPlayer());
            assertEquals(View.GONE, main.radioFace.getVisibility());
        }
    }
}
