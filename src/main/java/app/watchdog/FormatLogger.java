/*
 * Receives player analytics callbacks, turns format, decoder and track changes into text and hands
 * it to EventLog.log, which queues it. The lastMessages map is shared by logIfChanged and
 * onTracksChanged. It holds the last text for each of the keys "audio", "video", "dec_audio",
 * "dec_video", "sin_audio" and "sin_video". label, startTimeMs and pendingFirstFrame are not set
 * here beyond their defaults. onRenderedFirstFrame only reads them and clears the flag.
 */
package app.watchdog;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import android.os.SystemClock;

import app.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Turns track, format and decoder events into "evento" and "error" log lines. Each key keeps its
 * last text, so only a change is written. It also counts audio underruns for PlaybackMonitor.
 */
public final class FormatLogger implements AnalyticsListener {

    public final EventLog eventLog;

    public String label;

    /**
     * Incremented once per audio underrun. PlaybackMonitor reads it with getAndSet(0) on every sample,
     * so it holds the underruns since the previous sample.
     */
    public final AtomicInteger audioUnderruns = new AtomicInteger();

    public final HashMap lastMessages = new HashMap<>();

    public long startTimeMs;

    /**
     * The next onRenderedFirstFrame logs the time since startTimeMs and clears this flag, so one arming gives
     * one line.
     */
    public boolean pendingFirstFrame;

    public FormatLogger(EventLog eventLog) {
        this.eventLog = eventLog;
        this.label = "";
    }

    /** Registra el mensaje solo si cambió respecto al último guardado con la misma clave. */
    public static void logIfChanged(FormatLogger formatLogger, String key, String message) {
        HashMap lastMessages = formatLogger.lastMessages;
        // Returns without logging when R2.g.a accepts the stored value and the new message.
        // Otherwise the text is stored first, then queued as an "evento" line.
        if (R2.g.a(lastMessages.get(key), message)) return;
        lastMessages.put(key, message);
        formatLogger.eventLog.log("evento", message);
    }

    @Override // i0.b
    public final void onAudioInputFormatChanged(EventTime source, Format format, DecoderReuseEvaluation reuse) {
        // Unset parts are left out rather than printed. A rate or channel count of 0 or below,
        // which includes media3's unset value -1, is skipped. With codecs "mp4a.40.2", 48000 Hz
        // and 2 channels the line reads "audio <mime> · mp4a.40.2 · 48000 Hz · 2 canales".
        ArrayList parts = new ArrayList(10);
        parts.add(AppUtils.describeMime(format.sampleMimeType));
        String codecs = format.codecs;
        if (codecs != null) {
            parts.add(codecs);
        }
        int rate = format.sampleRate;
        if (rate > 0) {
            parts.add(rate + " Hz");
        }
        int channels = format.channelCount;
        if (channels > 0) {
            parts.add(channels + " canales");
        }
        logIfChanged(this, "audio", "audio " + String.join(" \u00b7 ", parts));
    }

    @Override // i0.b
    public final void onVideoDecoderInitialized(EventTime source, String name, long initializedMs, long durationMs) {
        // Keyed on "dec_video", so reinitialising a decoder with the same name writes nothing.
        logIfChanged(this, "dec_video", "decodificador de video: ".concat(name));
    }

    @Override // i0.b
    public final void onVideoInputFormatChanged(EventTime source, Format format, DecoderReuseEvaluation reuse) {
        ArrayList parts = new ArrayList(10);
        int height = format.height;
        int width = format.width;
        if (width > 0 && height > 0) {
            parts.add(width + "x" + height);
        }
        String codecs = format.codecs;
        // Without codecs the mime subtype is used, so "video/avc" gives "avc"; with neither, "?".
        if (codecs == null) {
            String mime = format.sampleMimeType;
            if (mime != null) {
                codecs = StringsKt.substringAfter(mime, '/', mime);
            } else {
                codecs = null;
            }
            if (codecs == null) {
                codecs = "?";
            }
        }
        parts.add(codecs);
        float frameRate = format.frameRate;
        if (frameRate > 0.0f) {
            parts.add(AppUtils.formatDecimal(frameRate, 1).concat(" c/s"));
        }
        if (width > 0 && height > 0) {
            float par = format.pixelWidthHeightRatio;
            String parText = AppUtils.formatDecimal(par, 2);
            // Display aspect is width × pixel ratio / height, snapped to 4:3 or 16:9 within 0.03.
            // 720x576 with ratio 16/15 gives 1.333, so "4:3". 1920x1080 with ratio 1 gives 1.778,
            // so "16:9". Anything else prints the number.
            float dar = (width * par) / height;
            String ratio;
            if (Math.abs(dar - 1.3333334f) < 0.03) {
                ratio = "4:3";
            } else if (Math.abs(dar - 1.7777778f) < 0.03) {
                ratio = "16:9";
            } else {
                ratio = AppUtils.formatDecimal(dar, 2);
            }
            parts.add("píxel " + parText + " (" + ratio + ')');
        }
        logIfChanged(this, "video", "video " + String.join(" \u00b7 ", parts));
    }

    @Override // i0.b
    public final void onAudioUnderrun(EventTime source, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        this.audioUnderruns.incrementAndGet();
    }

    @Override // i0.b
    public final void onRenderedFirstFrame(EventTime source, Object output, long renderTimeMs) {
        if (!this.pendingFirstFrame) return;
        this.pendingFirstFrame = false;
        // Formatted with Locale.ROOT so the separator is '.', which is then swapped for ','; 1234
        // ms prints "1,2 s".
        double seconds = (SystemClock.elapsedRealtime() - this.startTimeMs) / 1000.0d;
        Locale locale = Locale.ROOT;
        eventLog.log("evento", "primera imagen en " + String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(seconds)}, 1)).replace('.', ',') + " s (" + this.label + ')');
    }

    @Override // i0.b
    public final void onTracksChanged(EventTime source, Tracks tracks) {
        // Video is checked before audio. A type with no non-empty group is skipped, and its "sin_"
        // key is left as it is.
        Pair[] trackTypes = {new Pair(C.TRACK_TYPE_VIDEO, "video"), new Pair(C.TRACK_TYPE_AUDIO, "audio")};
        outer:
        for (Pair trackType : Arrays.asList(trackTypes)) {
            int type = ((Number) trackType.getFirst()).intValue();
            String name = (String) trackType.getSecond();
            Iterable groups = tracks.getGroups();
            ArrayList matching = new ArrayList<>();
            for (Object obj : groups) {
                Tracks.Group group = (Tracks.Group) obj;
                if (group.getType() == type && group.length > 0) {
                    matching.add(obj);
                }
            }
            if (matching.isEmpty()) {
                continue;
            }
            HashMap lastMessages = this.lastMessages;
            // Si alguna pista de este tipo es soportada, se olvida el aviso anterior.
            for (Tracks.Group group : (ArrayList<Tracks.Group>) matching) {
                IntIterator indices = RangesKt.until(0, group.length).iterator();
                while (indices.hasNext()) {
                    if (group.isTrackSupported(indices.nextInt())) {
                        lastMessages.remove("sin_" + name);
                        continue outer;
                    }
                }
            }
            // No track is supported, so the message names the first matching group's first format.
            // TRACK_TYPE_AUDIO is 1 in media3, so audio mimes go through describeMime, while video
            // mimes print raw or as "?".
            Format format = ((Tracks.Group) CollectionsKt.first(matching)).getTrackFormat(0);
            String mime = format.sampleMimeType;
            if (type == 1) {
                mime = AppUtils.describeMime(mime);
            } else if (mime == null) {
                mime = "?";
            }
            String key = "sin_" + name;
            String message = name + ' ' + mime + " sin decodificador en esta caja";
            // Same check as logIfChanged, but keyed "sin_<name>" and written as "error". A
            // supported track removes the key, so the message is written again the next time
            // support is lost.
            if (R2.g.a(lastMessages.get(key), message)) {
                continue;
            }
            lastMessages.put(key, message);
            this.eventLog.log("error", message);
        }
    }

    @Override // i0.b
    public final void onAudioDecoderInitialized(EventTime source, String name, long initializedMs, long durationMs) {
        // Keyed on "dec_audio", so an unchanged decoder name is not rewritten.
        logIfChanged(this, "dec_audio", "decodificador de audio: ".concat(name));
    }
}
