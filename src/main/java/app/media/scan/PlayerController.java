/*
 * Owns one ExoPlayer for a playback service and drives it through start, retry, recovery, full
 * recreation and a USB backup mode, mostly on a main-looper handler. playStream loads the current
 * request into the player, and a failure there goes to scheduleRetry. scheduleRetry either queues
 * a backoff retry tagged with retryToken or, for radio after repeated errors, starts a USB backup
 * scan on a single background thread. recreatePlayer allows at most ten rebuilds per ten minutes
 * and then falls back to recoverPlayer. Each setState call stores a fresh snapshot in the service
 * and dispatches it.
 */
package app.media.scan;

import androidx.core.os.HandlerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.compat.WorkRunnable;

import com.cytavia.oxiplayfull.player.StreamMediaSourceFactory;
import com.cytavia.oxiplayfull.service.PlaybackService;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dispatch.IndexedRunnable;

public final class PlayerController {
    public final PlaybackService service;
    public final Context context;
    public final Handler handler;

    public final StreamMediaSourceFactory mediaItemFactory;
    public final PlayerListener playerListener;

    /**
     * Null between releasePlayer and the next rebuildPlayer, so playStream, recoverPlayer and
     * snapshot each check it first.
     */
    public ExoPlayer player;
    public StreamRequest request;
    public PlayerState state = PlayerState.IDLE;
    public String lastErrorName = "";
    public String videoSize = "";
    /**
     * Both counters grow together in scheduleRetry; errorCount drives backoff, every-sixth
     * recreate and the radio threshold, while retryCount is what snapshot reports.
     */
    public int retryCount;
    public int errorCount;
    public boolean retryPending;
    public boolean usbBackupActive;
    public boolean usbScanRunning;
    public DefaultTrackSelector trackSelector;
    public int maxVideoBitrate;
    /**
     * Boxed elapsedRealtime milliseconds of recent recreates, oldest at the head, pruned by
     * recreatePlayer.
     */
    public final ArrayDeque recreateTimestamps;
    /**
     * Compared with elapsedRealtime in scheduleRetry; radio cannot switch to the USB scan before
     * this time.
     */
    public long nextRecreateTime;
    /**
     * Set only while recreatePlayer runs its recoverPlayer fallback, to block re-entry.
     */
    public boolean rateLimitedFallback;
    public volatile RendererFactory rendererFactory;
    /**
     * Handler token for delayed retries, so cancelPendingRetry can remove them without touching
     * other posted work.
     */
    public final Object retryToken;
    public int probeOkStreak;
    public int stallCount;
    public int bufferRetries;
    public long seekPositionMs;
    public int seekCount;
    public List usbTrackTitles;
    public long lastPlayRequestTime;
    /**
     * Handler token for USB probe callbacks, which exitUsbBackup removes as a group.
     */
    public final Object usbProbeToken;
    public final MaintenanceTask usbProbeTask;
    /**
     * One worker thread, so USB backup scans queue and never run in parallel.
     */
    public final ExecutorService executor;

    public PlayerController(PlaybackService context, PlaybackService playbackService) {
        this.service = playbackService;
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.mediaItemFactory = new StreamMediaSourceFactory(context);
        this.recreateTimestamps = new ArrayDeque();
        this.retryToken = new Object();
        // Matches Media3's C.TIME_UNSET, meaning no stored position; releasePlayer sets it back to
        // the same value.
        this.seekPositionMs = -9223372036854775807L;
        this.usbTrackTitles = Collections.emptyList();
        this.usbProbeToken = new Object();
        this.executor = Executors.newSingleThreadExecutor();
        PlayerListener candidate = new PlayerListener(this);
        this.playerListener = candidate;

        // Posted without a token, so neither cancelPendingRetry nor exitUsbBackup removes it; it
        // first runs 10 000 ms after construction.
        handler.postDelayed(new IndexedRunnable(16, this), 10_000);
        this.usbProbeTask = new MaintenanceTask(this, 0);
    }

    /**
     * Only callbacks posted with retryToken as their token are removed, so queued recovery work
     * tagged with usbProbeToken survives.
     */
    public final void cancelPendingRetry() {
        retryPending = false;
        handler.removeCallbacksAndMessages(retryToken);
    }

    public final void exitUsbBackup() {
        // Does nothing unless the USB backup plays or its scan runs. Exceptions from the
        // player are swallowed.
        if (!usbBackupActive && !usbScanRunning) return;

        usbBackupActive = false;
        usbScanRunning = false;
        probeOkStreak = 0;
        seekCount = 0;
        usbTrackTitles = Collections.emptyList();
        // Removes every queued callback tagged with usbProbeToken, so probes cannot fire after
        // backup ends.
        handler.removeCallbacksAndMessages(usbProbeToken);

        try {
            ExoPlayer p = player;
            if (p != null) {
                // 0 is Player.REPEAT_MODE_OFF.
                p.setRepeatMode(0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the old player first, then builds renderer factory, load control and track
     * selector, and only then publishes the new player to this field and to the service.
     */
    public final void rebuildPlayer() {
        releasePlayer();

        Context ctx = context;
        R2.g.d(ctx, "context");
        RendererFactory factory = new RendererFactory(ctx);
        rendererFactory = factory;

        int minBuffer;
        int maxBuffer;
        int bufferPlayback;
        int bufferPlaybackRebuffering;

        StreamRequest req = request;
        boolean isRadio = req != null && req.isRadio();
        // Non-radio keeps 10 s of back buffer, retained from a keyframe; radio keeps none.
        int targetBuffer = isRadio ? 0 : 10000;
        // The load-control builder checks the values, which must keep bufferForPlayback ≤ minBuffer
        // ≤ maxBuffer, for example 1500 ≤ 6000 ≤ 12000.
        if (isRadio) {
            minBuffer = 6000;
            maxBuffer = 12000;
            bufferPlayback = 1500;
            bufferPlaybackRebuffering = 1500;
        } else {
            // Minimum and maximum are equal, so non-radio loading aims at a steady 50 s ahead.
            minBuffer = 50000;
            maxBuffer = 50000;
            bufferPlayback = 1000;
            bufferPlaybackRebuffering = 2000;
        }

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBuffer, maxBuffer, bufferPlayback, bufferPlaybackRebuffering)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(targetBuffer, true)
                .build();

        Context appContext = this.context;
        DefaultTrackSelector selector = new DefaultTrackSelector(appContext);
        DefaultTrackSelector.Parameters.Builder builder = selector.buildUponParameters();
        int bitrate = maxVideoBitrate;
        if (bitrate > 0) {
            builder.setMaxVideoSize(Integer.MAX_VALUE, bitrate);
        } else {
            builder.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        selector.setParameters(builder);
        this.trackSelector = selector;

        ExoPlayer exo = new ExoPlayer.Builder(this.context, factory)
                .setLoadControl(loadControl)
                .setTrackSelector(selector)
                .build();

        // Holds CPU and Wi-Fi wake locks while playback runs.
        exo.setWakeMode(C.WAKE_MODE_NETWORK);
        exo.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);

        StreamRequest req2 = request;
        boolean isRadio2 = req2 != null && req2.isRadio();
        // The second argument is false, so the player does not manage audio focus itself.
        exo.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(isRadio2 ? C.AUDIO_CONTENT_TYPE_MUSIC : C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), false);

        exo.setVolume(1f);

        PlayerListener listener = this.playerListener;
        listener.getClass();
        exo.addListener(listener);

        this.player = exo;
        // The service gets the new instance here, and gets null from releasePlayer.
        this.service.notifyPlayer(exo);
    }

    public final boolean isPlayingOrBuffering() {
        ExoPlayer p = player;
        if (p == null) return false;
        // 3 and 2 are Player.STATE_READY and STATE_BUFFERING, so a paused or idle player counts as
        // neither.
        return p.getPlayWhenReady() && (p.getPlaybackState() == 3 || p.getPlaybackState() == 2);
    }

    public final void playAsync(StreamRequest req, boolean forceRecreate) {
        // Posted to the main handler, so it may be called from any thread.
        handler.post(new UiRefreshTask(this, forceRecreate, req, 0));
    }

    /**
     * Without a player it does a full recreate. Radio reloads its stream, other modes re-prepare
     * the current source in place, and any exception escalates to recreatePlayer.
     */
    public final void recoverPlayer() {
        ExoPlayer p = this.player;
        if (p == null) {
            recreatePlayer();
            return;
        }
        try {
            StreamRequest req = this.request;
            if (req != null && req.isRadio()) {
                playStream("recover_rebuild");
            } else {
                p.prepare();
                p.setPlayWhenReady(true);
                setState(PlayerState.RECOVERING);
            }
        } catch (Exception ignored) {
            recreatePlayer();
        }
    }

    public final void recreatePlayer() {
        // At most ten recreates fit in any ten-minute window. Timestamps older than 600 000 ms are
        // dropped first, and an eleventh attempt falls back to recoverPlayer once.
        long now = SystemClock.elapsedRealtime();
        // Drop recreate timestamps older than ten minutes
        while (true) {
            ArrayDeque times = this.recreateTimestamps;
            if (times.isEmpty()) break;
            Object first = times.peekFirst();
            R2.g.b(first);
            // Example: now 700 000 and head 50 000 differ by 650 000, which is over 600 000, so
            // the head is dropped.
            if (now - ((Number) first).longValue() <= 600_000) {
                break;
            }
            times.pollFirst();
        }

        // Ten stamps left after pruning means this call would be the eleventh in the window.
        if (this.recreateTimestamps.size() >= 10) {
            // A fallback already under way stops here, so a missing player or a failing prepare
            // does not send recoverPlayer back into recreatePlayer without end.
            if (this.rateLimitedFallback) return;
            this.service.logEvent("warn", "RECREATE_RATE_LIMITED", "fallback_to_prepare");
            this.rateLimitedFallback = true;
            try {
                recoverPlayer();
            } finally {
                this.rateLimitedFallback = false;
            }
            return;
        }

        // The stamp is added before rebuilding, so a rebuild that throws still counts against the
        // limit.
        this.recreateTimestamps.addLast(now);
        PlaybackService svc = this.service;
        svc.logEvent("warn", "PLAYER_RECREATE", "recreate=" + this.recreateTimestamps.size() + "/10min");

        rebuildPlayer();
        // The reason "recreate" does not reset lastPlayRequestTime, so the radio 20 s window keeps
        // running.
        playStream("recreate");
    }

    /**
     * Removes the listener before stop so the shutdown's state events do not reach PlayerListener.
     * Release errors are swallowed, and the per-player fields are reset either way.
     */
    public final void releasePlayer() {
        ExoPlayer p = this.player;
        if (p != null) {
            try {
                p.removeListener(this.playerListener);
                p.stop();
                p.release();
            } catch (Exception ignored) {
            }
        }
        this.player = null;
        this.service.notifyPlayer(null);
        this.seekPositionMs = -9223372036854775807L;
        this.stallCount = 0;
        this.bufferRetries = 0;
    }

    /**
     * Ignored without a request, in USB backup or while its scan runs, or when a retry is already
     * queued, so errors that pile up collapse into one pending retry.
     */
    public final void scheduleRetry(String reason, boolean forceRecreate) {
        if (this.request == null) return;
        if (this.usbBackupActive || this.usbScanRunning) return;
        if (this.retryPending) return;

        // Counts rise even when the radio branch below starts the USB scan instead of a timed
        // retry.
        this.errorCount++;
        this.retryCount++;
        setState(PlayerState.RECOVERING);

        StreamRequest req = this.request;
        // Radio skips the timed retry and starts the USB backup scan in the background. This needs three or more
        // errors, nextRecreateTime to have passed, and at least 20 s since the last real play
        // request.
        if (req != null && req.isRadio()) {
            boolean threshold = this.errorCount >= 3;
            if (threshold && SystemClock.elapsedRealtime() >= this.nextRecreateTime) {
                long sincePlay = SystemClock.elapsedRealtime() - this.lastPlayRequestTime;
                if (sincePlay >= 20000) {
                    startUsbBackupScan(reason);
                    return;
                }
            }
        }

        this.retryPending = true;

        // Exponential backoff starting at 1s, capped at 30s
        long delay = 1000L << (int) Math.min((long) 5, (this.errorCount - 1));
        delay = Math.min(delay, 30000L);
        // Errors 6, 12, 18 and so on force a full recreate even when the caller did not ask for
        // one.
        boolean needsRecreate = forceRecreate || this.errorCount % 6 == 0;

        PlaybackService svc = this.service;
        svc.logEvent("warn", "PLAYBACK_RECOVERY",
                reason + "|retry=" + this.errorCount + "|delay=" + delay + "ms|recreate=" + needsRecreate);

        PlayerStateTask retryTask = new PlayerStateTask(this, needsRecreate, 2);
        // Tagged with retryToken so cancelPendingRetry can drop it before it fires.
        HandlerCompat.postDelayed(this.handler, retryTask, this.retryToken, delay);
    }

    /**
     * Both branches refresh the cached snapshot and dispatch, so calling it with the current state
     * still pushes fresh position and error data.
     */
    public final void setState(PlayerState newState) {
        PlayerState current = this.state;
        PlaybackService svc = this.service;
        if (current == newState) {
            svc.cachedState = snapshot();
            svc.dispatchState(false);
        } else {
            this.state = newState;
            svc.cachedState = snapshot();
            svc.dispatchState(false);
        }
    }

    public final PlayerSnapshot snapshot() {
        ExoPlayer p = this.player;
        StreamRequest req = this.request;

        // With no player, position and buffered position read 0.
        long position = p != null ? p.getCurrentPosition() : 0L;
        long bufferedPos = p != null ? p.getBufferedPosition() : 0L;
        PlayerState st = this.state;
        boolean playing = p != null && p.isPlaying();

        String lastReq;
        if (req == null) {
            // Without a request the mode is reported as "tv".
            lastReq = "tv";
        } else {
            lastReq = req.mode;
        }

        String reqProto = req != null ? req.protocol : null;
        if (reqProto == null) reqProto = "";

        String lastErr = this.lastErrorName;
        String msg = this.videoSize;
        int errCount = this.retryCount;
        boolean prep = this.usbBackupActive;
        String url = req != null ? req.url : "";

        int trackIdx = (prep && p != null) ? p.getCurrentMediaItemIndex() : 0;
        // Track index, count and title are reported only in USB backup. Otherwise they are 0, 0
        // and "".
        int trackCount = prep ? ((List) this.usbTrackTitles).size() : 0;

        String title = "";
        if (prep && p != null) {
            MediaItem mediaItem = p.getCurrentMediaItem();
            if (mediaItem != null) {
                MediaMetadata mediaMetadata = mediaItem.mediaMetadata;
                if (mediaMetadata != null) {
                    CharSequence cs = mediaMetadata.title;
                    if (cs != null) {
                        String s = cs.toString();
                        if (s != null) title = s;
                    }
                }
            }
        }

        return new PlayerSnapshot(st, playing, lastReq, reqProto, lastErr, position, bufferedPos, msg, errCount, prep, url, trackIdx, trackCount, title);
    }

    /**
     * Returns silently with no request or no player, so callers must run rebuildPlayer before
     * calling it for a new request.
     */
    public final void playStream(String reason) {
        PlaybackService svc = this.service;
        StreamRequest req = this.request;
        if (req == null) return;
        ExoPlayer p = this.player;
        if (p == null) return;

        // Only these three reasons count as a real play request and restart the 20 s window that
        // scheduleRetry checks.
        boolean match = reason.equals("play_request") || reason.equals("usb_backup_recovered") || reason.equals("nightly_maintenance");
        if (match) {
            this.lastPlayRequestTime = SystemClock.elapsedRealtime();
        }

        try {
            MediaSource mediaItem = this.mediaItemFactory.build(req.url, req.protocol, req.mode).mediaSource;
            // Replaces the whole playlist with this single source, which drops any USB backup
            // tracks.
            p.setMediaSources(Collections.singletonList(mediaItem));
            p.prepare();
            p.setPlayWhenReady(true);
            setState(PlayerState.CONNECTING);

            svc.logEvent("info", "PLAY_STREAM", req.protocol + "|" + req.mode + "|" + reason);
        } catch (Exception e) {
            // The exception's simple class name is kept for snapshot and sent as the log detail;
            // the retry does not force a recreate.
            this.lastErrorName = e.getClass().getSimpleName();
            PlaybackService svc2 = this.service;
            svc2.logEvent("error", "PLAY_STREAM_FAILED", this.lastErrorName);
            scheduleRetry("start_failed", false);
        }
    }

    /**
     * Returns at once while backup plays or a scan already runs.
     */
    public final void startUsbBackupScan(String reason) {
        if (this.usbBackupActive || this.usbScanRunning) return;
        // usbScanRunning is set before the task is queued, so repeat calls and scheduleRetry back off
        // until it finishes.
        this.usbScanRunning = true;
        // Runs on the single-thread executor, off the main handler.
        WorkRunnable task = new WorkRunnable(this.context, this, reason, 12);
        this.executor.execute(task);
    }
}
