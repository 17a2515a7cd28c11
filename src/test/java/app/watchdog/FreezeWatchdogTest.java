package app.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.SoundCard;
import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import restart.AppRestarts;
import stubs.PanelServer;

/**
 * A TV stream whose picture stops after 2 s while its sound plays on (an MP4 with 20 video frames
 * and 40 s of PCM), played by the app from the README's start. The box's H.264 decoder is
 * Robolectric's codec, and the shown SurfaceView gets a surface, as a screen would give it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FreezeWatchdogTest.ShownSurfaceView.class, SoundCard.class})
public class FreezeWatchdogTest {
    // Event text of the step that builds a new player when an app restart is not allowed; both
    // tests wait for it as the last step of the ladder.
    private static final String REFUSED = "reproductor nuevo (reiniciar la app no está permitido ahora)";

    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PanelServer server;

    @Before
    public void boxWithAnH264DecoderAndAFreezingStream() throws IOException {
        // A 1920x1080 AVC baseline decoder is advertised so the player can select box.avc.decoder.
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("box.avc.decoder").setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The decoder copies each input buffer to the output unchanged, with 1024-byte buffers, so
        // the small test frames pass without real H.264 decoding.
        ShadowMediaCodec.addDecoder("box.avc.decoder", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File media = tmp.newFolder("media");
        // 20 frames at 10 per second give 2 s of picture against 40 s of sound.
        writeMp4(new File(media, "tv.mp4"), 20, 40);
        server = host.standIn(media);
    }

    @Test
    public void aFrozenPictureClimbsTheLadderToAnAppRestartOnceIn30Min() throws Exception {
        host.manual(server.baseUrl() + "/media/tv.mp4", "tv").launchMain();
        ExoPlayer first = host.playbackService().getEngine().player;
        // Up to 60 s of app time for the ladder to reach the refused restart.
        assertTrue(host.runUntil(60_000, () -> host.events().contains(REFUSED)));

        String queue = host.events();
        // The queue is JSON, so each step is found by its message text with the closing quote; the
        // indices must rise in order: decoder flush, new player, app restart, refused restart.
        int flush = queue.indexOf("con el canal sonando · se vacía el decodificador\"");
        int rebuild = queue.indexOf("con el canal sonando · reproductor nuevo\"");
        int restart = queue.indexOf("\"APP_RESTART\",\"message\":\"imagen congelada · sin cuadros nuevos hace ");
        assertTrue(queue, 0 <= flush && flush < rebuild && rebuild < restart && restart < queue.indexOf(REFUSED));
        // The engine's player was replaced by the rebuild step.
        assertNotSame(first, host.playbackService().getEngine().player);
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        // The restart is an alarm whose PendingIntent opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        SharedPreferences restarts = host.app.getSharedPreferences("oxiplayfull_reinicio", 0);
        // One restart counted for the day, stamped with the current boot id.
        assertEquals(1, restarts.getInt("dia_cuenta", 0));
        assertEquals(AppRestarts.bootId(host.app), restarts.getInt("arranque", -2));
        String log = Files.readString(new File(host.app.getFilesDir(), "registro/registro.log").toPath());
        // The text log holds both the end of the frozen picture and the restart warning.
        assertTrue(log, log.contains(" · congelado · imagen de vuelta: la foto fija duró "));
        assertTrue(log, log.contains(" · aviso · reinicio de la app: imagen congelada · "));
    }

    @Test
    public void afterFourRestartsTodayTheLastStepIsANewPlayer() throws Exception {
        long now = SystemClock.elapsedRealtime();
        // Seeded as four restarts this boot, the day count started 1 h ago and the last restart
        // 1_900_000 ms (about 31.7 min) ago, so the 30-minute spacing alone would allow a restart;
        // the count of four is what has to block it.
        host.app.getSharedPreferences("oxiplayfull_reinicio", 0).edit()
                .putInt("arranque", AppRestarts.bootId(host.app)).putInt("dia_cuenta", 4)
                .putLong("dia_desde_ms", now - 3_600_000L).putLong("ultimo_ms", now - 1_900_000L).commit();
        host.manual(server.baseUrl() + "/media/tv.mp4", "tv").launchMain();
        assertTrue(host.runUntil(60_000, () -> host.events().contains(REFUSED)));
        // Blocked means no APP_RESTART event and no alarm at all.
        assertFalse(host.events().contains("APP_RESTART"));
        assertNull(shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    /** The screen's surface, which the system gives a SurfaceView once it is shown. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadow; the Surface is made once over a SurfaceTexture and reused, so
         * every caller gets the same Surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Surface surface;

            @Override
            public Surface getSurface() {
                if (surface == null) surface = new Surface(new SurfaceTexture(1));
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                // A fixed 1280x720 frame, as if the view filled a screen of that size.
                return new Rect(0, 0, 1280, 720);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // The shadowed getHolder hands out this holder in place of Robolectric's default one.
            return holder;
        }
    }

    /** An MP4 with `frames` H.264 frames (64x64, 10/s) and `seconds` of 8 kHz mono PCM. */
    static void writeMp4(File file, int frames, int seconds) throws IOException {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x10, (byte) 0x99};
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        byte[] frame = {0, 0, 0, 4, 0x65, (byte) 0x88, (byte) 0x84, 0x00};
        // 8 kHz mono: 40 s gives 320_000 samples of 2 bytes each.
        int samples = 8000 * seconds;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // mdat holds all video frames first, then the PCM; the chunk offsets in stco follow this
        // order.
        for (int i = 0; i < frames; i++) data.write(frame);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, written low byte first, the little-endian order the
            // sowt sample entry uses.
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            data.write(s & 0xFF);
            data.write(s >> 8);
        }
        byte[] ftyp = box("ftyp", bytes("isom"), i32(512), bytes("isomavc1"));
        byte[] avcC = box("avcC", new byte[]{1, 0x42, (byte) 0xC0, 0x0A, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length}, sps,
                new byte[]{1, 0, (byte) pps.length}, pps);
        byte[] avc1 = box("avc1", new byte[6], i16(1), new byte[16], i16(64), i16(64), i32(0x480000), i32(0x480000), i32(0), i16(1),
                new byte[32], i16(24), i16(-1), avcC);
        // The sowt entry has 1 channel of 16 bits, with the rate 8000 as 16.16 fixed point.
        byte[] sowt = box("sowt", new byte[6], i16(1), new byte[8], i16(1), i16(16), i16(0), i16(0), i32(8000L << 16));
        byte[] sizes = new byte[frames * 4];
        // Every video sample has the same size, frame.length, so the stsz table repeats it once
        // per frame.
        for (int i = 0; i < frames; i++) System.arraycopy(i32(frame.length), 0, sizes, i * 4, 4);
        byte[] moov = null;
        // moov's size is only known once it is built, yet the chunk offsets inside it depend on
        // it; the first pass uses a wrong offset, the second uses the first pass's moov length,
        // which stays valid because offsets are fixed-width i32 fields. The +8 skips the mdat
        // header.
        for (int pass = 0; pass < 2; pass++) {
            int videoAt = ftyp.length + (moov == null ? 0 : moov.length) + 8;
            // mvhd: timescale 1000, duration in ms, rate 1.0, volume 1.0, and 3 as the next track
            // id after tracks 1 and 2.
            moov = box("moov", box("mvhd", new byte[12], i32(1000), i32(seconds * 1000), i32(0x10000), i16(0x100), new byte[10],
                            matrix(), new byte[24], i32(3)),
                    trak(1, 1000, frames * 100, "vide", 64, avc1, frames, 100, i32(0), sizes, videoAt),
                    trak(2, 8000, samples, "soun", 0, sowt, samples, 1, i32(2), new byte[0], videoAt + frames * frame.length));
        }
        // The mdat header is written by hand: size 8 plus data length, then its type.
        Files.write(file.toPath(), concat(ftyp, moov, i32(8 + data.size()), bytes("mdat"), data.toByteArray()));
    }

    private static byte[] trak(int id, int timescale, int duration, String handler, int size, byte[] entry, int count, int delta,
            byte[] sampleSize, byte[] sizes, int chunkAt) throws IOException {
        // tkhd flags 7 mark the track enabled, in the movie and in the preview; duration is
        // converted to the movie's 1000 timescale, e.g. 320_000 samples at 8000 give 40_000.
        return box("trak", box("tkhd", new byte[]{0, 0, 0, 7}, new byte[8], i32(id), new byte[4], i32(duration * 1000L / timescale),
                        new byte[12], i16(size == 0 ? 0x100 : 0), new byte[2], matrix(), i32(size << 16), i32(size << 16)),
                box("mdia", box("mdhd", new byte[12], i32(timescale), i32(duration), new byte[4]),
                        box("hdlr", new byte[8], bytes(handler), new byte[13]),
                        box("minf", box("stbl", box("stsd", new byte[4], i32(1), entry),
                                box("stts", new byte[4], i32(1), i32(count), i32(delta)),
                                box("stsc", new byte[4], i32(1), i32(1), i32(count), i32(1)),
                                box("stsz", new byte[4], sampleSize, i32(count), sizes),
                                box("stco", new byte[4], i32(1), i32(chunkAt))))));
    }

    private static byte[] matrix() {
        byte[] m = new byte[36];
        // Identity matrix: 1.0 as 16.16 in the two diagonal scale entries and 1.0 as 2.30 in the
        // last.
        m[1] = 1;
        m[17] = 1;
        m[32] = 0x40;
        return m;
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        // The size field counts the 8-byte header plus the body.
        return concat(i32(8 + body.length), bytes(type), body);
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static byte[] i32(long v) {
        // Big-endian, as MP4 box fields are; i16(-1) gives 0xFFFF.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] i16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }
}
