/*
 * Tests PANEL mode end to end with the SoundCard shadow. The dashboard's play button starts
 * PlaybackService, which checks in with the PanelServer at /api/tvbox/check and sends heartbeats,
 * both carrying its deviceId. It plays the URL the panel returns and switches only when that URL
 * changes. Checks repeat every poll.normal_seconds, or every poll.error_seconds after a failure.
 * checks and untilCheck count the server's request log and measure the gap between checks in app
 * time. A reset from the MENU stops the service, releases its player and ends polling.
 */
package com.cytavia.oxiplayfull.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import app.media.scan.PlayerController;
import app.media.scan.PlayerState;
import app.media.scan.StreamRequest;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.SoundCard;
import com.cytavia.oxiplayfull.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/** PANEL mode: the dashboard's play button, the panel's stream and cadence, heartbeat, reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundCard.class)
public class PanelModeTest {
    /**
     * Runtime permissions are granted up front, so the main screen opens without the permission
     * flow.
     */
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts only check requests; heartbeats and media requests on the same server are ignored.
     */
    private static long checks(PanelServer panel) {
        return panel.requests().stream().filter(r -> r.path().equals("/api/tvbox/check")).count();
    }

    /** No mode stored yet: the main screen with its dashboard, pointed at the stand-in. */
    private void dashboard(PanelServer panel) {
        host.endpoint(panel.apiUrl()).open(new Intent(host.app, MainActivity.class));
    }

    @Test
    public void playButtonPlaysThePanelsStreamAndFollowsItsUrlUntilReset() throws Exception {
        AppHost.wav(tmp.newFile("uno.wav"), 20);
        AppHost.wav(tmp.newFile("dos.wav"), 20);
        // The server answers with a radio stream at uno.wav and a 4-second normal poll; {base} is
        // filled in by the server with its own base URL.
        PanelServer panel = host.standIn(tmp.getRoot(), "stream.url", "{base}/media/uno.wav", "stream.mode", "radio",
                "poll.normal_seconds", "4");
        dashboard(panel);
        // Nothing is polled before play is pressed; opening the dashboard alone does not start
        // PANEL mode.
        assertEquals(0, checks(panel));
        host.click(host.activity.findViewById(R.id.dash_play_button));
        PlaybackService service = host.playbackService();
        PlayerController engine = service.getEngine();
        assertTrue(host.plays(15_000));
        assertEquals("127.0.0.1\nEn el aire\n", host.screenText());
        assertEquals(panel.baseUrl() + "/media/uno.wav", service.streamUrl);
        // The very first request the server logs is the check, sent with the service's deviceId.
        PanelServer.Request check = panel.requests().get(0);
        assertEquals("/api/tvbox/check", check.path());
        assertEquals(service.deviceId, check.fields().get("device_id"));
        assertTrue(panel.requests().stream().anyMatch(r -> r.path().equals("/api/tvbox/heartbeat")
                && service.deviceId.equals(r.fields().get("device_id"))));

        // An unchanged URL at the next poll leaves playback alone; a changed one switches the stream.
        StreamRequest playing = engine.request;
        // The first untilCheck aligns with a check boundary, so the second measures one full
        // interval: with poll.normal_seconds at 4, about 4000 ms, accepted between 3000 and 5500.
        long next = checks(panel) + 1;
        untilCheck(panel, next);
        long cadence = untilCheck(panel, next + 1);
        assertTrue("" + cadence, cadence > 3000 && cadence < 5500);
        host.run(500);
        // The same StreamRequest object after a repeat poll shows that an unchanged URL did not
        // restart playback.
        assertSame(playing, engine.request);
        panel.setStreamUrl("{base}/media/dos.wav");
        untilCheck(panel, next + 2);
        assertTrue(host.runUntil(2000, () -> engine.request.url.endsWith("/dos.wav")));
        assertTrue(host.plays(10_000));
        assertEquals(panel.baseUrl() + "/media/dos.wav", service.streamUrl);

        // Reset to no mode: the service stops, its player is released, the panel is asked no more.
        ExoPlayer player = engine.player;
        // MENU opens channel_menu_dialog, viewIdeasBtn opens a confirmation, and its positive
        // button resets to no mode.
        host.press(KeyEvent.KEYCODE_MENU);
        host.click(host.dialogView("channel_menu_dialog", R.id.viewIdeasBtn));
        host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(host.playbackService());
        assertTrue(player.isReleased());
        assertNull(((MainActivity) host.activity).playerView.getPlayer());
        long after = checks(panel);
        // 8000 ms covers two 4-second intervals; the check count must not grow.
        host.run(8000);
        assertEquals(after, checks(panel));
        // Nothing of the engine stays queued to play again later (retries, the nightly rebuild).
        assertFalse(engine.handler.hasMessagesOrCallbacks());
    }

    @Test
    public void failingPanelIsAskedAgainAtErrorSecondsAndShowsUnavailable() throws Exception {
        // A null media root and an empty stream URL: only polling timing is tested, with a 10 s
        // normal and 2 s error cadence.
        PanelServer panel = host.standIn(null, "stream.url", "", "poll.normal_seconds", "10", "poll.error_seconds", "2");
        dashboard(panel);
        host.click(host.activity.findViewById(R.id.dash_play_button));
        untilCheck(panel, 1);
        panel.setFailStatus(500);
        // The check after the failure switch was already due at the normal cadence, so it comes
        // after more than 9000 ms.
        assertTrue(untilCheck(panel, 2) > 9000);
        assertTrue(host.runUntil(1000, () -> host.screenText().contains("Señal no disponible")));
        assertEquals(PlayerState.UNAVAILABLE, host.playbackService().getEngine().state);
        // Once a check has failed, the next comes at poll.error_seconds (2 s), well under 3000 ms.
        assertTrue(untilCheck(panel, 3) < 3000);
        panel.setFailStatus(0);
        // Dropped connections, a failure of another kind, keep the 2 s error cadence and the
        // unavailable message.
        panel.setDropConnections(true);
        assertTrue(untilCheck(panel, 4) < 3000);
        assertTrue(host.screenText().contains("Señal no disponible"));
    }

    /** Runs until the panel had n checks; returns the app time that took. */
    private long untilCheck(PanelServer panel, long n) {
        // uptimeMillis is the clock host.runUntil advances, so the difference is app time, not
        // wall time; the wait is capped at 15000 ms.
        long start = SystemClock.uptimeMillis();
        assertTrue(host.runUntil(15_000, () -> checks(panel) >= n));
        return SystemClock.uptimeMillis() - start;
    }
}
