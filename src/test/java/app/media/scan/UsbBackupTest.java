/*
 * End-to-end Robolectric tests of the USB fallback. Each test starts with a local panel server
 * whose radio stream fails with HTTP 500, with the box in MANUAL radio mode, and then moves
 * simulated time forward with host.runUntil until the engine sets usbBackupActive or logs the
 * empty-stick events. The first test checks scanning, playback order, the screen's USB face and
 * the return to the stream. The second checks what happens when the stick holds no audio.
 */
package app.media.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

/**
 * USB backup: a radio stream that keeps failing gives way to the audio files of a USB stick, shown on
 * the main screen's USB face, until the stream answers the probe again.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbBackupTest {
    /**
     * Runtime permissions are granted up front, so the tests start without a permission request.
     */
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private PanelServer panel;

    /** The stand-in serves the radio stream, failing with HTTP 500 from the start; MANUAL radio mode on it. */
    @Before
    public void failingRadio() throws IOException {
        File media = tmp.newFolder("media");
        AppHost.wav(new File(media, "live.wav"), 20);
        panel = host.standIn(media);
        panel.setFailStatus(500);
        host.manual(panel.baseUrl() + "/media/live.wav", "radio");
    }

    @Test
    public void failingStreamGivesWayToTheStickInOrderUntilItAnswersAgain() throws Exception {
        File usb = tmp.newFolder("usb");
        // The files sit both at the root and in a subfolder, with upper- and lower-case .wav
        // extensions and one text file, so the scan has to recurse, ignore the case of the
        // extension and leave out files that are not audio.
        AppHost.wav(new File(usb, "Uno_tema.wav"), 8);
        new File(usb, "Musica").mkdir();
        AppHost.wav(new File(usb, "Musica/Dos.WAV"), 8);
        AppHost.wav(new File(usb, "Musica/Tres.wav"), 8);
        Files.writeString(new File(usb, "leeme.txt").toPath(), "no es audio");
        MainActivity screen = (MainActivity) host.usbStick(usb).open(new Intent(host.app, MainActivity.class));
        PlayerController engine = host.playbackService().getEngine();
        assertTrue(host.runUntil(60000, () -> engine.usbBackupActive));
        List<String> titles = engine.usbTrackTitles;
        // Titles come from the file names with the extension dropped and underscores turned into
        // spaces; they are compared as a set because the scan order is not asserted.
        assertEquals(Set.of("Uno tema", "Dos", "Tres"), Set.copyOf(titles));

        // Repeat all, in the list's order.
        List<String> played = new ArrayList<>();
        // The listener is added only after the backup has started, so any transitions before that
        // are not recorded.
        engine.player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                played.add(String.valueOf(item.mediaMetadata.title));
            }
        });
        // Four items give three consecutive pairs to check.
        assertTrue(host.runUntil(10000, () -> played.size() >= 4));
        for (int i = 1; i < played.size(); i++) {
            // Each title must follow the one before it in the list, wrapping from the third back
            // to the first; for example, with titles [Dos, Tres, Uno tema], the title expected
            // after Tres is Uno tema.
            assertEquals(played.toString(), titles.get((titles.indexOf(played.get(i - 1)) + 1) % 3), played.get(i));
        }

        // The USB face: state, now playing, "N de M", the titles with the current one marked.
        assertEquals(View.VISIBLE, screen.usbFace.getVisibility());
        // When the USB face is shown, the radio face is hidden.
        assertEquals(View.GONE, screen.radioFace.getVisibility());
        assertEquals("Reproduciendo respaldo USB", screen.usbState.getText().toString());
        // The counter reads like "2 de 3"; removing " de 3" and subtracting 1 gives the zero-based
        // index, here 1.
        int current = Integer.parseInt(screen.usbCounter.getText().toString().replace(" de 3", "")) - 1;
        assertEquals(titles.get(current), screen.usbNowPlaying.getText().toString());
        assertEquals(3, screen.usbList.getChildCount());
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) screen.usbList.getChildAt(i);
            // The current row starts with a play triangle and two spaces and uses the selected
            // colour; the other rows show the plain title.
            assertEquals((i == current ? "\u25b6  " : "") + titles.get(i), row.getText().toString());
            assertEquals(screen.getColor(i == current ? R.color.usb_row_selected : R.color.usb_row_normal), row.getCurrentTextColor());
        }

        // A probe that finds the stream still down keeps the backup; once it answers, the stream is back.
        int asked = streamRequests(panel);
        // When the number of requests to the stream path rises above its earlier value, the next
        // probe has been made.
        assertTrue(host.runUntil(25000, () -> streamRequests(panel) > asked));
        // Half a second after that probe, the still-failing stream has not ended the backup.
        host.run(500);
        assertTrue(engine.usbBackupActive);
        // Status 0 stops the failures, so the next probe gets an answer.
        panel.setFailStatus(0);
        assertTrue(host.runUntil(40000, () -> !engine.usbBackupActive && engine.state == PlayerState.PLAYING));
        assertEquals(View.GONE, screen.usbFace.getVisibility());
        // Once the stream is back, the screen shows the on-air text again.
        assertTrue(host.screenText(), host.screenText().contains("En el aire"));
    }

    @Test
    public void withoutAudioFilesItSaysSoAndWaitsOutTheCoolDown() throws Exception {
        host.open(new Intent(host.app, MainActivity.class));
        // The event names are matched with their quotes, so only the whole name counts.
        assertTrue(host.runUntil(60000, () -> host.events().contains("\"USB_BACKUP_EMPTY\"")));
        assertTrue(host.events().contains("\"no_local_audio_cooldown30s\""));
        assertTrue(host.screenText(), host.screenText().contains("Reconectando"));
        assertEquals(View.GONE, ((MainActivity) host.activity).usbFace.getVisibility());
        host.run(2000);
        // Splitting by the name gives one more piece than there are matches; finding exactly one
        // scan two seconds later shows that the 30 s cool-down holds off a rescan.
        assertEquals(1, host.events().split("USB_SCAN_RESULT", -1).length - 1);
        assertFalse(host.playbackService().getEngine().usbBackupActive);
    }

    private static int streamRequests(PanelServer panel) {
        return (int) panel.requests().stream().filter(r -> r.path().equals("/media/live.wav")).count();
    }
}
