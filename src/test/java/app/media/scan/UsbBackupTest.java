package app.media.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import stubs.PanelServer;

/**
 * USB backup: a radio stream that keeps failing gives way to the audio files of a USB stick, shown on
 * the main screen's USB face, until the stream answers the probe again.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbBackupTest {
    /** AppHost's default crash handler goes in before the app's own handlers. */
    @ClassRule public static final ExternalResource HOST_FIRST = new ExternalResource() {
        @Override protected void before() throws ClassNotFoundException {
            Class.forName(AppHost.class.getName());
        }
    };
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failingStreamGivesWayToTheStickInOrderUntilItAnswersAgain() throws Exception {
        File usb = tmp.newFolder("usb");
        wav(new File(usb, "Uno_tema.wav"), 8);
        new File(usb, "Musica").mkdir();
        wav(new File(usb, "Musica/Dos.WAV"), 8);
        wav(new File(usb, "Musica/Tres.wav"), 8);
        Files.writeString(new File(usb, "leeme.txt").toPath(), "no es audio");
        try (PanelServer panel = panel()) {
            AppHost host = start(panel, usb);
            PlayerController engine = host.playbackService().getEngine();
            assertTrue(host.runUntil(60000, () -> engine.prepared));
            List<String> titles = engine.trackGroups;
            assertEquals(Set.of("Uno tema", "Dos", "Tres"), Set.copyOf(titles));

            // Repeat all, in the list's order.
            List<String> played = new ArrayList<>();
            engine.player.addListener(new Player.Listener() {
                @Override public void onMediaItemTransition(MediaItem item, int reason) {
                    played.add(String.valueOf(item.mediaMetadata.title));
                }
            });
            assertTrue(host.runUntil(10000, () -> played.size() >= 4));
            for (int i = 1; i < played.size(); i++) {
                assertEquals(played.toString(), titles.get((titles.indexOf(played.get(i - 1)) + 1) % 3), played.get(i));
            }

            // The USB face: state, now playing, "N de M", the titles with the current one marked.
            MainActivity screen = (MainActivity) host.activity;
            assertEquals(View.VISIBLE, screen.usbFace.getVisibility());
            assertEquals(View.GONE, screen.radioFace.getVisibility());
            assertEquals("Reproduciendo respaldo USB", screen.usbState.getText().toString());
            int current = Integer.parseInt(screen.usbCounter.getText().toString().replace(" de 3", "")) - 1;
            assertEquals(titles.get(current), screen.usbNowPlaying.getText().toString());
            assertEquals(3, screen.usbList.getChildCount());
            for (int i = 0; i < 3; i++) {
                TextView row = (TextView) screen.usbList.getChildAt(i);
                assertEquals((i == current ? "\u25b6  " : "") + titles.get(i), row.getText().toString());
                assertEquals(screen.getColor(i == current ? R.color.usb_row_selected : R.color.usb_row_normal), row.getCurrentTextColor());
            }

            // A probe that finds the stream still down keeps the backup; once it answers, the stream is back.
            int asked = streamRequests(panel);
            assertTrue(host.runUntil(25000, () -> streamRequests(panel) > asked));
            host.run(500);
            assertTrue(engine.prepared);
            panel.setFailStatus(0);
            assertTrue(host.runUntil(40000, () -> !engine.prepared && engine.state == PlayerState.PLAYING));
            assertEquals(View.GONE, screen.usbFace.getVisibility());
            assertTrue(host.screenText(), host.screenText().contains("En el aire"));
            host.service.destroy();
        }
    }

    @Test
    public void withoutAudioFilesItSaysSoAndWaitsOutTheCoolDown() throws Exception {
        try (PanelServer panel = panel()) {
            AppHost host = start(panel, null);
            assertTrue(host.runUntil(60000, () -> events(host).contains("\"USB_BACKUP_EMPTY\"")));
            assertTrue(events(host).contains("\"no_local_audio_cooldown30s\""));
            assertTrue(host.screenText(), host.screenText().contains("Reconectando"));
            assertEquals(View.GONE, ((MainActivity) host.activity).usbFace.getVisibility());
            host.run(2000);
            assertEquals(1, events(host).split("USB_SCAN_RESULT", -1).length - 1);
            assertFalse(host.playbackService().getEngine().prepared);
            host.service.destroy();
        }
    }

    /** The stand-in serves the radio stream, failing with HTTP 500 from the start. */
    private PanelServer panel() throws IOException {
        File media = tmp.newFolder("media");
        wav(new File(media, "live.wav"), 20);
        Properties config = new Properties();
        config.setProperty("media.dir", media.getPath());
        PanelServer panel = PanelServer.start(0, config);
        panel.setFailStatus(500);
        return panel;
    }

    /** MANUAL radio mode on the stand-in's stream; the folder (if any) is mounted as a USB stick. */
    private static AppHost start(PanelServer panel, File stick) {
        AppHost host = new AppHost().grantRuntimePermissions();
        if (stick != null) {
            shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                    "usb", stick, "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(false).setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        }
        host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "manual")
                .putString("manual_url", panel.baseUrl() + "/media/live.wav").putString("manual_stream_mode", "radio").commit();
        host.open(new Intent(host.app, MainActivity.class));
        return host;
    }

    private static int streamRequests(PanelServer panel) {
        return (int) panel.requests().stream().filter(r -> r.path().equals("/media/live.wav")).count();
    }

    /** The events queued for the panel. */
    private static String events(AppHost host) {
        return host.app.getSharedPreferences("oxiplayfull_events", 0).getString("queue_json", "");
    }

    static void wav(File f, int seconds) throws IOException {
        int rate = 16000, n = rate * seconds;
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + n * 2));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeInt(Integer.reverseBytes(0x00010001));
            o.writeInt(Integer.reverseBytes(rate));
            o.writeInt(Integer.reverseBytes(rate * 2));
            o.writeInt(Integer.reverseBytes(0x00100002));
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(n * 2));
            for (int i = 0; i < n; i++) o.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate))));
        }
    }
}
