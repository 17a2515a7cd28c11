package app.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.SoundCard;
import com.cytavia.oxiplayfull.api.PanelApi;
import com.cytavia.oxiplayfull.diag.EventBuffer;

import okhttp3.OkHttpClient;
import panel.api.PanelApiClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * A fixed wall-clock time in milliseconds used as the event time; by contrast, a small time
     * such as 1_000_000 is printed with a ? after its date.
     */
    private static final long NOV_2026 = 1793700000000L;

    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = host.app;

    @Test
    @Config(shadows = SoundCard.class)
    public void eventsReachThePanelAndWaitWhileItIsDown() throws Exception {
        File media = tmp.newFolder("media");
        AppHost.wav(new File(media, "tone.wav"), 40);
        // Normal and error polls every 5 s, so the failure and the recovery both show up within
        // the 12 s waits below.
        PanelServer panel = host.standIn(media, "stream.url", "{base}/media/tone.wav", "stream.mode", "radio",
                "poll.normal_seconds", "5", "poll.error_seconds", "5");
        host.panel(panel.apiUrl()).launchMain();
        // The event type is matched with its JSON quotes, so only a whole event type in
        // events_json counts.
        assertTrue(host.runUntil(20_000, () -> sent(panel, 0, "\"PLAY_STREAM\"")));
        panel.setFailStatus(500);
        // Only requests from this index on are searched, so a batch sent before the panel failed
        // cannot satisfy the check.
        int down = panel.requests().size();
        assertTrue(host.runUntil(12_000, () -> sent(panel, down, "\"PANEL_CHECK_FAILED\"")));
        panel.setFailStatus(0);
        int back = panel.requests().size();
        // With normal answers back, PANEL_CHECK_FAILED must turn up in a batch sent after
        // recovery.
        assertTrue(host.runUntil(12_000, () -> sent(panel, back, "\"PANEL_CHECK_FAILED\"")));
    }

    @Test
    @Config(application = Application.class)
    public void anEventPushedWhileABatchIsOnItsWayStaysForTheNext() throws Exception {
        EventBuffer buffer = new EventBuffer(app);
        // One event is queued before the flush starts.
        buffer.push("info", "PLAY_STREAM", "ts|tv|play_request", null);
        try (PanelServer panel = PanelServer.start(0, new Properties())) {
            // Another thread logs an event while the batch is on its way.
            OkHttpClient client = PanelApiClient.client.newBuilder().addInterceptor(chain -> {
                buffer.push("warn", "PANEL_CHECK_FAILED", "IOException", null);
                return chain.proceed(chain.request());
            }).build();
            // The interceptor pushes a second event while the first batch is being sent, as
            // another thread logging mid-flush would.
            PanelApi api = new Retrofit.Builder().baseUrl(panel.apiUrl()).client(client)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(PanelApi.class);
            // flush reports the one event it sent, and the event pushed meanwhile stays pending,
            // so a flush must only remove what it took into its batch.
            assertEquals(1, buffer.flush(api, "caja-1"));
            assertEquals(1, buffer.pendingCount());
        }
    }

    /** Whether a batch sent since request `from` holds the text. */
    private static boolean sent(PanelServer panel, int from, String text) {
        List<PanelServer.Request> requests = panel.requests();
        return requests.subList(from, requests.size()).stream().anyMatch(r -> r.path().equals("/api/tvbox/events/batch")
                && r.fields().getOrDefault("events_json", "").contains(text));
    }

    private List<String> lines() throws Exception {
        // Only the current file; rotated files sit beside it as registro.N.log.
        return Files.readAllLines(new File(app.getFilesDir(), "registro/registro.log").toPath());
    }

    @Test
    @Config(application = Application.class)
    public void linesCarryDateBootUptimeTypeAndOneLineText() throws Exception {
        // boot_count from Settings.Global appears as arranque 7 on every line.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 7);
        EventLog log = new EventLog(app);
        // Uptime 3_725_000 ms is 3725 s, i.e. 1 h 2 min 5 s, printed as 1h02m; the newline in the
        // text turns into a space so each event stays one line.
        log.deliver("evento", "primera imagen\nen 2 s", NOV_2026, 3_725_000L);
        // 65_000 ms of uptime is printed as 1m05s, and the small wall time gets a ? after its
        // date.
        log.deliver("medida", "reloj sin hora", 1_000_000L, 65_000L);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals(List.of(date.format(NOV_2026) + " · arranque 7 · encendida 1h02m · evento · primera imagen en 2 s",
                date.format(1_000_000L) + "? · arranque 7 · encendida 1m05s · medida · reloj sin hora"), lines());
    }

    @Test
    @Config(application = Application.class)
    public void aFullFileMovesUpTheSixOldOnes() throws Exception {
        File dir = new File(app.getFilesDir(), "registro");
        dir.mkdirs();
        // Six rotated files plus a current file one byte over 768 KiB: the next deliver shifts
        // each registro.N to N+1 and the full file to registro.1, so registro.6 now holds viejo 5
        // and the new line starts a fresh file.
        for (int i = 1; i <= 6; i++) Files.writeString(new File(dir, "registro." + i + ".log").toPath(), "viejo " + i);
        Files.write(new File(dir, "registro.log").toPath(), new byte[768 * 1024 + 1]);
        new EventLog(app).deliver("medida", "nueva", NOV_2026, 0L);
        assertEquals(768 * 1024 + 1, new File(dir, "registro.1.log").length());
        assertEquals("viejo 1", Files.readString(new File(dir, "registro.2.log").toPath()));
        assertEquals("viejo 5", Files.readString(new File(dir, "registro.6.log").toPath()));
        assertEquals(1, lines().size());
        assertTrue(lines().get(0).endsWith(" · medida · nueva"));
    }

    @Test
    @Config(application = Application.class)
    public void repeatsWithin10MinFoldIntoOneSummaryFlushedLater() throws Exception {
        EventLog log = new EventLog(app);
        // Five delivers leave 3 lines; error repeats 2 and 3 are held rather than written.
        log.deliver("error", "sin red (intento 1)", NOV_2026, 0L);
        log.deliver("error", "sin red (intento 2)", NOV_2026 + 1000, 1000L);
        log.deliver("error", "sin red (intento 3)", NOV_2026 + 2000, 2000L);
        log.deliver("congelado", "foto fija 1", NOV_2026 + 3000, 3000L);
        log.deliver("congelado", "foto fija 2", NOV_2026 + 4000, 4000L);
        assertEquals(3, lines().size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // After the clock moves on 10 min, flushPending writes the held errors as one summary: the
        // first text, ×2 more, and the time of the last repeat.
        log.flushPending();
        String until = new SimpleDateFormat("HH:mm:ss", Locale.US).format(NOV_2026 + 2000);
        assertTrue(lines().get(3), lines().get(3).endsWith(" · error · sin red (intento 1) · ×2 más hasta " + until));
        assertEquals(4, lines().size());
    }

    @Test
    @Config(application = Application.class)
    public void eachTypeHasADailyCapAnnouncedNextDay() throws Exception {
        EventLog log = new EventLog(app);
        // 302 fin and 5 medida lines at one time give 305 lines: fin stops at 300 per day while
        // medida is counted on its own.
        for (int i = 0; i < 302; i++) log.deliver("fin", "cierre " + i, NOV_2026, i);
        for (int i = 0; i < 5; i++) log.deliver("medida", "m " + i, NOV_2026, 400);
        assertEquals(305, lines().size());
        // Same wall time but uptime 24 h later starts a new day, which first writes a warning
        // naming the 2 omitted fin lines, then the new line.
        log.deliver("fin", "otro día", NOV_2026, 86_400_000L);
        List<String> lines = lines();
        assertTrue(lines.get(305).endsWith(" · aviso · tope de fin: 2 líneas omitidas en 24 h"));
        assertTrue(lines.get(306).endsWith(" · fin · otro día"));
    }
}
