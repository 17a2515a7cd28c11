package com.cytavia.oxiplayfull.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.media.scan.PlayerController;
import app.media.scan.PlayerState;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

/** MANUAL mode: the stored URL plays on the main screen, retries back off, a new URL switches streams. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** AppHost's harmless crash handler goes first, before the app chains its own onto it. */
    @BeforeClass
    public static void hostFirst() throws ClassNotFoundException {
        Class.forName(AppHost.class.getName());
    }

    @Test
    public void storedManualUrlPlaysOnTheMainScreenAndANewUrlSwitchesTheStream() throws Exception {
        try (PanelServer media = Stage.serve(tmp.getRoot(), new Properties(), "uno.wav", "dos.wav")) {
            AppHost host = Stage.start(Stage.stored("manual", media.baseUrl() + "/media/uno.wav", "radio"));
            PlayerController engine = host.playbackService().getEngine();
            String screen = Stage.untilPlaying(host, engine, 15_000);
            assertEquals("127.0.0.1\nEn el aire\n", screen);
            assertSame(engine.player, ((MainActivity) host.activity).playerView.getPlayer());

            Stage.menu(host, R.id.setupStreamBtn);
            Stage.enterManualUrl(host, media.baseUrl() + "/media/dos.wav", 1);
            assertEquals(media.baseUrl() + "/media/dos.wav", engine.request.url);
            assertNotNull(Stage.untilPlaying(host, engine, 15_000));
            assertTrue(media.requests().stream().anyMatch(r -> r.path().equals("/media/dos.wav")));
            assertSame(engine.player, ((MainActivity) host.activity).playerView.getPlayer());
        }
    }

    @Test
    public void unreachableUrlRecoversWithRetriesThatBackOff() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppHost host = Stage.stored("manual", "http://127.0.0.1:" + closed + "/live.ts", "tv");
        host.open(new Intent(host.app, MainActivity.class));
        assertTrue(host.runUntil(30_000, () -> Stage.events(host).contains("retry=3|")));
        String events = Stage.events(host);
        assertTrue(events, events.contains("retry=1|delay=1000ms") && events.contains("retry=2|delay=2000ms")
                && events.contains("retry=3|delay=4000ms"));
        assertEquals(PlayerState.RECOVERING, host.playbackService().getEngine().state);
        assertTrue(host.runUntil(3000, () -> host.screenText().contains("Reconectando…")));

        // The network drops and comes back: the status banner says so, then goes back to the stream.
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(cm.getActiveNetwork()));
        assertTrue(host.runUntil(10_000, () -> host.screenText().contains("Sin conexión de red")));
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(cm.getActiveNetwork()));
        assertTrue(host.runUntil(10_000, () -> !host.screenText().contains("Sin conexión de red")));
    }
}
