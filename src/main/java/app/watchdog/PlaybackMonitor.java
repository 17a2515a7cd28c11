/*
 * Builds one Measurement per call of sample from the player, decoder counters, playback position,
 * memory, temperature and the audio renderer. Counters become per-interval deltas through the
 * previous readings kept in lastDecoderSample, lastPosition and lastAacSample. Each of those is
 * tagged with the player or renderer it came from, so no delta spans a swap. Each measurement is
 * published in the volatile lastSample, appended to sampleHistory under that deque's own lock and
 * logged as "medida". Every 20th measurement also goes to sink.
 */
package app.watchdog;

import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DecoderCounters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.media.scan.PlayerController;
import app.media.scan.PlayerState;
import app.media.scan.RendererFactory;
import app.media.scan.StreamAudioRenderer;

import androidx.media3.common.util.Util;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.Iterator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import dispatch.IndexedRunnable;

public final class PlaybackMonitor {

    public final PlayerController player;

    public final EventLog eventLog;

    public final ReportCallback sink;

    public final Handler mainHandler;

    public final CpuMonitor systemInfo;

    public final FormatLogger formatLogger;

    public volatile Measurement lastSample;

    public long lastSampleTime;

    public final IndexedRunnable sampleTask;

    /**
     * Holds at most the 40 latest measurements; guarded by its own monitor.
     */
    public final ArrayDeque sampleHistory;

    public int sampleCount;

    public Pair lastAacSample;

    public Pair lastDecoderSample;

    public Triple lastPosition;

    public PlaybackMonitor(Context context, PlayerController player, EventLog eventLog, ReportCallback sink) {
        this.player = player;
        this.eventLog = eventLog;
        this.sink = sink;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.systemInfo = new CpuMonitor(context);
        this.formatLogger = new FormatLogger(eventLog);
        this.lastSampleTime = SystemClock.elapsedRealtime();
        this.sampleHistory = new ArrayDeque();
        this.sampleTask = new IndexedRunnable(14, this);
    }

    public static final void sample(PlaybackMonitor playbackMonitor) {
        long now = SystemClock.elapsedRealtime();
        // Interval since the previous call, idle ones included; the first call measures from
        // construction.
        long onMs = now - playbackMonitor.lastSampleTime;
        playbackMonitor.lastSampleTime = now;
        CpuUsage sample = playbackMonitor.systemInfo.sampleCpu();
        PlayerState playerState = playbackMonitor.player.snapshot().state;
        // An idle state yields no measurement and leaves the delta baselines untouched, so the
        // next non-idle sample diffs against readings from before the idle spell.
        if (playerState == PlayerState.IDLE) {
            return;
        }
        ExoPlayer player = playbackMonitor.player.player;
        String str;
        // The label is picked by the enum ordinal; an ordinal outside 0–4 throws.
        switch (playerState.ordinal()) {
            case 0:
                str = "Detenido";
                break;
            case 1:
                str = "Conectando";
                break;
            case 2:
                str = "Al aire";
                break;
            case 3:
                str = "Recuperando";
                break;
            case 4:
                str = "Señal no disponible";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // Contadores del decodificador de video desde la medida anterior.
        VideoCounters videoCounters;
        if (player != null) {
            DecoderCounters playbackCounters = player.getVideoDecoderCounters();
            if (playbackCounters != null) {
                synchronized (playbackCounters) {
                }
                VideoCounters current = new VideoCounters(playbackCounters.queuedInputBufferCount, playbackCounters.renderedOutputBufferCount, playbackCounters.droppedBufferCount, playbackCounters.skippedOutputBufferCount, now, playbackCounters.droppedToKeyframeCount);
                // The first reading gives no delta. After a player swap, the new counts are diffed
                // against a VideoCounters built only from the previous clock reading.
                Pair previous = playbackMonitor.lastDecoderSample;
                playbackMonitor.lastDecoderSample = new Pair(player, current);
                if (previous != null) {
                    videoCounters = previous.getFirst() != player
                            ? current.minus(new VideoCounters(((VideoCounters) previous.getSecond()).clockMs))
                            : current.minus((VideoCounters) previous.getSecond());
                } else {
                    videoCounters = null;
                }
            } else {
                videoCounters = null;
            }
        } else {
            videoCounters = null;
        }

        // Avance de la reproducción respecto al reloj, solo con al menos 5 s entre medidas.
        Double speed;
        if (player != null) {
            // Playing needs isPlaying, state 3 (STATE_READY) and a non-empty timeline. The
            // window's offset in its first period is added so the position counts from the period
            // start.
            boolean playing = player.isPlaying() && player.getPlaybackState() == 3 && !player.getCurrentTimeline().isEmpty();
            long positionMs;
            if (playing) {
                Timeline.Window window = player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window(), 0L);
                long position = player.getCurrentPosition();
                positionMs = Util.usToMs(window.positionInFirstPeriodUs) + position;
            } else {
                positionMs = 0L;
            }
            Triple positionSample = playbackMonitor.lastPosition;
            // Cleared when not playing, so the first sample after a pause or stall has no speed.
            playbackMonitor.lastPosition = playing ? new Triple(player, Long.valueOf(positionMs), Long.valueOf(now)) : null;
            if (playing && positionSample != null && positionSample.getFirst() == player) {
                long elapsed = now - ((Number) positionSample.getThird()).longValue();
                long advanced = positionMs - ((Number) positionSample.getSecond()).longValue();
                // Speed needs at least 5 s between readings and an advance from 0 to 1.5 times the
                // elapsed time. 10000 ms elapsed with 9000 ms advanced gives 0.9. 16000 ms
                // advanced exceeds 15000 and gives null.
                if (elapsed >= 5000L && advanced >= 0L && advanced <= 3 * elapsed / 2) {
                    speed = Double.valueOf((double) advanced / elapsed);
                } else {
                    speed = null;
                }
            } else {
                speed = null;
            }
        } else {
            speed = null;
        }

        Float fps;
        if (player != null) {
            Format videoFormat = player.getVideoFormat();
            if (videoFormat != null) {
                float frameRate = videoFormat.frameRate;
                fps = frameRate > 0.0f ? Float.valueOf(frameRate) : null;
            } else {
                fps = null;
            }
        } else {
            fps = null;
        }

        Long bufferedMs;
        if (player != null) {
            bufferedMs = player.getTotalBufferedDuration();
        } else {
            bufferedMs = null;
        }

        CpuMonitor cpuMonitor = playbackMonitor.systemInfo;
        String statmText = CpuMonitor.readFile("/proc/self/statm");
        Integer memoryMb;
        if (statmText != null) {
            // The second field of /proc/self/statm is the resident page count. Pages × page size /
            // 1 MiB gives MB, so 25600 pages of 4096 bytes give 100.
            String resident = (String) CollectionsKt.getOrNull(StringsKt.split(StringsKt.trim(statmText).toString(), new char[]{' '}, false, 0), 1);
            Long residentPages = resident != null ? StringsKt.toLongOrNull(resident) : null;
            if (residentPages != null) {
                memoryMb = Integer.valueOf((int) (residentPages.longValue() * cpuMonitor.pageSize / 1048576));
            } else {
                memoryMb = null;
            }
        } else {
            memoryMb = null;
        }

        // Primera lectura de temperatura plausible (en milésimas o en grados).
        Integer celsius = null;
        Iterator it = CpuMonitor.THERMAL_PATHS.iterator();
        while (it.hasNext()) {
            String text = CpuMonitor.readFile((String) it.next());
            if (text == null) {
                continue;
            }
            Long reading = StringsKt.toLongOrNull(StringsKt.trim(text).toString());
            if (reading == null) {
                continue;
            }
            long value = reading.longValue();
            // 45000 becomes 45 and 45 stays 45. Only 1 to 129 is accepted, so a reading of exactly
            // 1000 or of 0 moves on to the next path.
            if (value > 1000L) {
                value /= 1000;
            }
            int degrees = (int) value;
            if (1 <= degrees && degrees < 130) {
                celsius = degrees;
                break;
            }
        }

        Integer status;
        // getCurrentThermalStatus exists from API 29, so older systems record no status.
        if (Build.VERSION.SDK_INT >= 29) {
            PowerManager powerManager = playbackMonitor.systemInfo.powerManager;
            if (powerManager != null) {
                status = Integer.valueOf(powerManager.getCurrentThermalStatus());
            } else {
                status = null;
            }
        } else {
            status = null;
        }

        RendererFactory rendererFactory = playbackMonitor.player.rendererFactory;
        int frames = 0;
        StreamAudioRenderer renderer;
        if (rendererFactory != null && (renderer = rendererFactory.audioRenderer) != null) {
            int totalFrames = renderer.correctedFrames.get();
            Pair previous = playbackMonitor.lastAacSample;
            // The baseline is replaced every time. A first reading, a new renderer or a falling
            // count gives 0 corrected frames for this interval.
            playbackMonitor.lastAacSample = new Pair(renderer, Integer.valueOf(totalFrames));
            if (previous != null && previous.getFirst() == renderer) {
                int totalDiff = totalFrames - ((Number) previous.getSecond()).intValue();
                if (totalDiff >= 0) {
                    frames = totalDiff;
                }
            }
        }

        // getAndSet(0) takes the underruns since the last sample and restarts the count in one
        // step, so none counted in between are lost.
        int dropped = playbackMonitor.formatLogger.audioUnderruns.getAndSet(0);
        Measurement sample2 = new Measurement(onMs, str, videoCounters, speed, fps, bufferedMs, sample, memoryMb, celsius, status, frames, dropped);
        playbackMonitor.lastSample = sample2;
        synchronized (playbackMonitor.sampleHistory) {
            playbackMonitor.sampleHistory.addLast(sample2);
            while (playbackMonitor.sampleHistory.size() > 40) {
                playbackMonitor.sampleHistory.removeFirst();
            }
        }

        EventLog eventLog = playbackMonitor.eventLog;
        // "medida" is one of EventLog's immediate types, so every measurement is written
        // unfiltered; the slow warning goes through the duplicate filter as "aviso".
        eventLog.log("medida", sample2.detailedSummary());
        if (sample2.isSlow()) {
            eventLog.log("aviso", "el canal va lento (avanza menos que el reloj): " + sample2.summary());
        }

        // Idle calls return before this, so the sink gets the 20th, 40th and later non-idle
        // measurements.
        if (++playbackMonitor.sampleCount % 20 == 0) {
            playbackMonitor.sink.invoke(sample2);
        }
    }
}
