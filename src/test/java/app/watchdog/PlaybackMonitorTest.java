/*
 * Plays a 40 s WAV in manual radio mode and checks that the watchdog's PlaybackMonitor takes a
 * sample after about 30 s of play, that the technician menu's Video line shows that sample's
 * summary, and that the event log gets a medida line for it.
 */
package app.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.SoundCard;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundCard.class)
public class PlaybackMonitorTest {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theMenuShowsTheSampleTakenAfter30sOfPlay() throws Exception {
        File media = tmp.newFolder("media");
        AppHost.wav(new File(media, "tone.wav"), 40);
        PanelServer server = host.standIn(media);
        host.manual(server.baseUrl() + "/media/tone.wav", "radio").launchMain();
        PlaybackMonitor monitor = host.playbackService().watchdog.monitor;
        // runUntil polls lastSample every 100 ms of app time for up to 35 s.
        assertTrue(host.runUntil(35_000, () -> monitor.lastSample != null));
        Measurement sample = monitor.lastSample;
        assertEquals("Al aire", sample.state);
        assertTrue(sample.bufferMs > 0);

        host.press(KeyEvent.KEYCODE_MENU);
        String text = ((TextView) host.dialogView("channel_menu_dialog", R.id.techInfoText)).getText().toString();
        // The Video line is matched between newlines, so it must hold exactly the summary.
        assertTrue(text, text.contains("\nVideo: " + sample.summary() + "\n"));
        assertTrue(sample.summary().length() > 0);

        File log = new File(host.app.getFilesDir(), "registro/registro.log");
        // The log line may come slightly after the sample, so it gets its own short wait; read
        // yields empty text while the file does not exist yet.
        assertTrue(host.runUntil(2_000, () -> read(log).contains(" · medida · 30 s · Al aire · colchón ")));
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
