package com.cytavia.oxiplayfull.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import app.media.scan.PlayerController;
import app.media.scan.PlayerState;
import app.media.scan.StreamRequest;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

/** PANEL mode: the dashboard's play button, the panel's stream and cadence, heartbeat, reset. */
@RunWith(RobolectricTestRunner.class)
public class PanelModeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** AppHost's harmless crash handler goes first, before the app chains its own onto it. */
    @BeforeClass
    public static void hostFirst() throws ClassNotFoundException {
        Class.forName(AppHost.class.getName());
    }

    private static long checks(PanelServer panel) {
        return panel.requests().stream().filter(r -> r.path().equals("/api/tvbox/check")).count();
    }

    /** No mode stored yet: the main screen with its dashboard, pointed at the stand-in. */
    private static AppHost dashboard(PanelServer panel) {
        AppHost host = new AppHost().grantRuntimePermissions();
        host.app.getSharedPreferences("oxiplayfull_api_endpoint", 0).edit().putString("base_url_override", panel.apiUrl()).commit();
        host.open(new Intent(host.app, MainActivity.class));
        return host;
    }

    @Test
    public void playButtonPlaysThePanelsStreamAndFollowsItsUrlUntilReset() throws Exception {
        Properties config = new Properties();
        config.setProperty("stream.url", "{base}/media/uno.wav");
        config.setProperty("stream.mode", "radio");
        config.setProperty("poll.normal_seconds", "4");
        try (PanelServer panel = Stage.serve(tmp.getRoot(), config, "uno.wav", "dos.wav")) {
            AppHost host = dashboard(panel);
            assertEquals(0, checks(panel));
            host.click(host.activity.findViewById(R.id.dash_play_button));
            PlaybackService service = host.playbackService();
            PlayerController engine = service.getEngine();
            assertEquals("127.0.0.1\nEn el aire\n", Stage.untilPlaying(host, engine, 15_000));
            assertEquals(panel.baseUrl() + "/media/uno.wav", service.streamUrl);
            PanelServer.Request check = panel.requests().get(0);
            assertEquals("/api/tvbox/check", check.path());
            assertEquals(service.deviceId, check.fields().get("device_id"));
            assertTrue(panel.requests().stream().anyMatch(r -> r.path().equals("/api/tvbox/heartbeat")
                    && service.deviceId.equals(r.fields().get("device_id"))));

            // An unchanged URL at the next poll leaves playback alone; a changed one switches the stream.
            StreamRequest playing = engine.request;
            long next = checks(panel) + 1;
            untilCheck(host, panel, next);
            long cadence = untilCheck(host, panel, next + 1);
            assertTrue("" + cadence, cadence > 3000 && cadence < 5500);
            host.run(500);
            assertSame(playing, engine.request);
            panel.setStreamUrl("{base}/media/dos.wav");
            untilCheck(host, panel, next + 2);
            assertTrue(host.runUntil(2000, () -> engine.request.url.endsWith("/dos.wav")));
            assertNotNull(Stage.untilPlaying(host, engine, 10_000));
            assertEquals(panel.baseUrl() + "/media/dos.wav", service.streamUrl);

            // Reset to no mode: the service stops, its player is released, the panel is asked no more.
            ExoPlayer player = engine.player;
            Stage.menu(host, R.id.viewIdeasBtn);
            Stage.confirm(host);
            assertNull(host.playbackService());
            assertTrue(player.isReleased());
            assertNull(((MainActivity) host.activity).playerView.getPlayer());
            long after = checks(panel);
            host.run(8000);
            assertEquals(after, checks(panel));
            // Nothing of the engine stays queued to play again later (retries, the nightly rebuild).
            assertFalse(engine.handler.hasMessagesOrCallbacks());
        }
    }

    @Test
    public void failingPanelIsAskedAgainAtErrorSecondsAndShowsUnavailable() throws Exception {
        Properties config = new Properties();
        config.setProperty("stream.url", "");
        config.setProperty("poll.normal_seconds", "10");
        config.setProperty("poll.error_seconds", "2");
        try (PanelServer panel = Stage.serve(tmp.getRoot(), config)) {
            AppHost host = dashboard(panel);
            host.click(host.activity.findViewById(R.id.dash_play_button));
            untilCheck(host, panel, 1);
            panel.setFailStatus(500);
            assertTrue(untilCheck(host, panel, 2) > 9000);
            assertTrue(host.runUntil(1000, () -> host.screenText().contains("Señal no disponible")));
            assertEquals(PlayerState.UNAVAILABLE, host.playbackService().getEngine().state);
            assertTrue(untilCheck(host, panel, 3) < 3000);
            panel.setFailStatus(0);
            panel.setDropConnections(true);
            assertTrue(untilCheck(host, panel, 4) < 3000);
            assertTrue(host.screenText().contains("Señal no disponible"));
        }
    }

    /** Runs until the panel had n checks; returns the app time that took. */
    private static long untilCheck(AppHost host, PanelServer panel, long n) {
        long start = SystemClock.uptimeMillis();
        assertTrue(host.runUntil(15_000, () -> checks(panel) >= n));
        return SystemClock.uptimeMillis() - start;
    }
}
