/*
 * Drives PlayerController through its fields and methods inside a service created by AppHost, and
 * checks the results by its state, by the identity of its player object and by the event log text.
 * Time moves only through the main looper and Robolectric's system clock, so delays and window
 * edges can be checked to the millisecond. The stream URLs point at port 9 of the loopback
 * address.
 */
package app.media.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import com.cytavia.oxiplayfull.AppHost;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The engine's rules: retry back-off, the re-creation limit, and when a play request restarts the stream. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    @Rule public final AppHost host = new AppHost();
    private final PlayerController engine = host.createService().getEngine();

    private String events() {
        // The event log escapes slashes as \/; replacing that with / lets the assertions match
        // plain strings.
        return host.events().replace("\\/", "/");
    }

    @Test
    public void retriesBackOffFromOneSecondDoublingToThirtyAndEverySixthRecreates() {
        engine.request = new StreamRequest("http://127.0.0.1:9/live.ts", "ts", "tv");
        engine.scheduleRetry("player_error", false);
        engine.scheduleRetry("player_error", false);  // while one is pending, errors collapse into it
        assertEquals(1, engine.errorCount);
        for (int i = 2; i <= 7; i++) {
            // Cancelling the pending retry lets each new error count, which gives retries 2 to 7.
            engine.cancelPendingRetry();
            engine.scheduleRetry("player_error", false);
        }
        String events = events();
        // The delay starts at 1000 ms and doubles with each retry up to a cap of 30000; retry 5
        // gives 16000, and retry 6 would give 32000 but is capped. Retry 6 is also the one that
        // recreates the player.
        long[] delays = {1000, 2000, 4000, 8000, 16000, 30000, 30000};
        for (int i = 0; i < delays.length; i++) {
            String step = "retry=" + (i + 1) + "|delay=" + delays[i] + "ms|recreate=" + (i == 5);
            assertTrue(step + " in " + events, events.contains(step));
        }
        // While a retry is pending, the engine stays in RECOVERING.
        assertEquals(PlayerState.RECOVERING, engine.state);
        // A decoder error asks for a recreate itself; the retry comes due after its delay and recreates.
        engine.cancelPendingRetry();
        // Resetting the count makes the decoder retry the first one, so its delay is 1000 ms.
        engine.errorCount = 0;
        engine.scheduleRetry("decoder_error", true);
        // At 999 ms the retry is still pending; the last millisecond brings it due and it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(engine.retryPending);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(events().contains("PLAYER_RECREATE"));
    }

    @Test
    public void tenRecreatesInTenMinutesThenPrepareInstead() {
        // Ten recreates fill the window, and the event counts them as n of 10 per 10 minutes.
        for (int i = 1; i <= 10; i++) {
            engine.recreatePlayer();
        }
        assertTrue(events().contains("recreate=10/10min"));
        ExoPlayer tenth = engine.player;
        // An eleventh recreate in the same window is refused: the player object stays the same, a
        // rate-limit event is logged and the state becomes RECOVERING.
        engine.recreatePlayer();
        assertSame(tenth, engine.player);
        assertTrue(events().contains("RECREATE_RATE_LIMITED"));
        assertEquals(PlayerState.RECOVERING, engine.state);

        // Exactly 600000 ms later the oldest recreate still counts; one more millisecond lets it
        // expire, so a recreate stays in the window while it is at most 600000 ms old.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600_000));
        engine.recreatePlayer();
        assertSame(tenth, engine.player);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        engine.recreatePlayer();
        assertNotSame(tenth, engine.player);
        // Once the old recreates have expired, the count starts again at 1.
        assertTrue(events().contains("recreate=1/10min"));
        // Rate-limited with no player to prepare, the fallback ends instead of recreating without end.
        for (int i = 2; i <= 10; i++) engine.recreatePlayer();
        engine.releasePlayer();
        engine.recreatePlayer();
        assertNull(engine.player);
    }

    @Test
    public void playRequestRestartsOnlyAChangedOrForcedStream() {
        StreamRequest tv = new StreamRequest("http://127.0.0.1:9/live.ts", "ts", "tv");
        // playAsync posts its work, so the main looper must idle before anything can be checked.
        engine.playAsync(tv, false);
        shadowOf(Looper.getMainLooper()).idle();
        ExoPlayer player = engine.player;
        assertTrue(engine.isPlayingOrBuffering());

        // An equal request, with the same URL, format and mode, is ignored, so the stored request
        // is still the first object.
        engine.playAsync(new StreamRequest(tv.url, "ts", "tv"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tv, engine.request);

        StreamRequest forced = new StreamRequest(tv.url, "ts", "tv");
        // With force set to true, the request is replaced even though it is equal, yet the player
        // object is kept.
        engine.playAsync(forced, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(forced, engine.request);
        assertSame(player, engine.player);
        // TV recovers by preparing the same player again; radio starts the stream afresh.
        engine.recoverPlayer();
        assertEquals(PlayerState.RECOVERING, engine.state);
        assertFalse(events().contains("recover_rebuild"));

        // Changing only the mode to radio counts as a change and brings a new player.
        StreamRequest radio = new StreamRequest(tv.url, "ts", "radio");
        engine.playAsync(radio, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(radio, engine.request);
        assertNotSame(player, engine.player);
        engine.recoverPlayer();
        assertTrue(events().contains("ts|radio|recover_rebuild"));
        // A request without url or mode, and the engine's snapshot of it, still work as keys.
        engine.request = new StreamRequest(null, "ts", null);
        // A null URL and a null mode still give matching equals and hashCode, so the two requests
        // collapse into one set entry.
        assertEquals(1, new HashSet<>(List.of(engine.request, new StreamRequest(null, "ts", null))).size());
        assertEquals(1, new HashSet<>(List.of(engine.snapshot(), engine.snapshot())).size());
    }
}
