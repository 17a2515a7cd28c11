package app.watchdog;

import android.media.AudioTrack;
import android.os.SystemClock;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.PanelServer;

/** The README's start for these tests: media on the stand-in, the app launched in MANUAL or PANEL mode. */
final class PlayingApp {
    private PlayingApp() {
    }

    /** The stand-in serving `media` under /media/, with the config keys given as key, value, ... */
    static PanelServer panel(File media, String... config) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("media.dir", media.getAbsolutePath());
        for (int i = 0; i < config.length; i += 2) properties.setProperty(config[i], config[i + 1]);
        return PanelServer.start(0, properties);
    }

    /** Launches the app as the user does (Splash, the wizard's "Siguiente"), MANUAL when manualUrl is set, else PANEL at panelApi. */
    static AppHost launch(String manualUrl, String mode, String panelApi) {
        EventLog.instance = null; // the log of an earlier test's app is bound to that app's files
        AppHost host = new AppHost().grantRuntimePermissions();
        if (manualUrl != null) {
            host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "manual")
                    .putString("manual_url", manualUrl).putString("manual_stream_mode", mode).commit();
        } else {
            host.app.getSharedPreferences("oxiplayfull_api_endpoint", 0).edit().putString("base_url_override", panelApi).commit();
            host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "panel").commit();
        }
        host.launch();
        while (host.activity instanceof PermissionWizardActivity && !host.activity.isFinishing()) {
            host.click(((PermissionWizardActivity) host.activity).nextButton);
        }
        return host;
    }

    /**
     * The box's sound output plays what it is given at its sample rate while playing (Robolectric's
     * AudioTrack counts every written frame as played at once, so a fully loaded file "plays" in an
     * instant).
     */
    @Implements(AudioTrack.class)
    public static class SoundCard extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long playedFrameMs;
        private long lastMs;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.elapsedRealtime();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedFrameMs += (now - lastMs) * track.getSampleRate();
            lastMs = now;
            playedFrameMs = Math.min(playedFrameMs, super.getPlaybackHeadPosition() * 1000L);
            return (int) (playedFrameMs / 1000);
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            playedFrameMs = 0;
        }
    }

    /** A 440 Hz tone, 16 kHz mono 16-bit PCM. */
    static void writeWav(File file, int seconds) throws IOException {
        int rate = 16000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
