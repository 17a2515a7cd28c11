/*
 * Tests MANUAL mode with the SoundCard shadow. A stored manual URL plays on MainActivity, and the
 * PlayerController engine's player is the one shown in playerView. Entering a new URL through the
 * channel menu switches the same engine to the new stream. An unreachable URL makes the engine
 * retry with growing delays, which host.events() records. Network loss and return appear in the
 * on-screen status.
 */
package com.cytavia.oxiplayfull.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.media.scan.PlayerController;
import app.media.scan.PlayerState;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.SoundCard;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/** MANUAL mode: the stored URL plays on the main screen, retries back off, a new URL switches streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundCard.class)
public class PlaybackServiceTest {
    /**
     * Runtime permissions are granted up front, so the main screen opens directly.
     */
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedManualUrlPlaysOnTheMainScreenAndANewUrlSwitchesTheStream() throws Exception {
        AppHost.wav(tmp.newFile("uno.wav"), 20);
        AppHost.wav(tmp.newFile("dos.wav"), 20);
        // Serves the wav files written to the temporary folder under /media/.
        PanelServer media = host.standIn(tmp.getRoot());
        // Stores the manual URL as radio and opens MainActivity, which starts PlaybackService.
        MainActivity main = host.manual(media.baseUrl() + "/media/uno.wav", "radio").launchMain();
        PlayerController engine = host.playbackService().getEngine();
        assertTrue(host.plays(15_000));
        assertEquals("127.0.0.1\nEn el aire\n", host.screenText());
        // The view shows the engine's own player instance, not a copy or a second player.
        assertSame(engine.player, main.playerView.getPlayer());

        // MENU → "Configurar transmisión": the new URL, checked, as radio.
        host.press(KeyEvent.KEYCODE_MENU);
        host.click(host.dialogView("channel_menu_dialog", R.id.setupStreamBtn));
        ((EditText) host.dialogView("url_entry_dialog", R.id.urlInput)).setText(media.baseUrl() + "/media/dos.wav");
        host.click(host.dialogView("url_entry_dialog", R.id.btnProbarConexion));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The list item chosen at index 1 is the stream type ("as radio"); the 100 ms let the
        // engine take the new request.
        host.run(100);
        assertEquals(media.baseUrl() + "/media/dos.wav", engine.request.url);
        assertTrue(host.plays(15_000));
        // The server log shows that dos.wav was really fetched, not only that the request changed.
        assertTrue(media.requests().stream().anyMatch(r -> r.path().equals("/media/dos.wav")));
        assertSame(engine.player, main.playerView.getPlayer());
    }

    @Test
    public void unreachableUrlRecoversWithRetriesThatBackOff() throws Exception {
        int closed;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        host.manual("http://127.0.0.1:" + closed + "/live.ts", "tv").open(new Intent(host.app, MainActivity.class));
        // Waits up to 30 s of app time for the third retry in the event log.
        assertTrue(host.runUntil(30_000, () -> host.events().contains("retry=3|")));
        String events = host.events();
        // The delay doubles on each retry: 1000, 2000, then 4000 ms.
        assertTrue(events, events.contains("retry=1|delay=1000ms") && events.contains("retry=2|delay=2000ms")
                && events.contains("retry=3|delay=4000ms"));
        assertEquals(PlayerState.RECOVERING, host.playbackService().getEngine().state);
        assertTrue(host.runUntil(3000, () -> host.screenText().contains("Reconectando…")));

        // The network drops and comes back: the status banner says so, then goes back to the stream.
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Calls onLost on every registered network callback to act as a network drop.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(cm.getActiveNetwork()));
        assertTrue(host.runUntil(10_000, () -> host.screenText().contains("Sin conexión de red")));
        // onAvailable on the same callbacks acts as the return; the banner text must then go away.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(cm.getActiveNetwork()));
        assertTrue(host.runUntil(10_000, () -> !host.screenText().contains("Sin conexión de red")));
    }
}
