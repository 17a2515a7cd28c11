package app.media.scan;

import Z.A_2;
import Z.D_2;
import Z.U_2;
import Z.V_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.compat.WorkRunnable;

import c0.L_2;
import c0.P_2;
import c0.T_2;
import c0.t_2;

import com.cytavia.oxiplayfull.service.PlaybackService;

import h0.C;
import h0.K_2;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import y0.q_2;

/**
 * Owns one player instance at a time and its retry, rate-limit and rebuild bookkeeping. Most
 * callbacks run on the main looper through handler; rebuilds go through the single-thread
 * executor.
 */
public final class PlayerController {
    public final PlaybackService service;
    public final Context context;
    public final Handler handler;

    public final androidx.emoji2.text.l_2 mediaItemFactory;
    public final PlayerListener playerListener;

    public C player;
    public StreamRequest request;
    public PlayerState state = PlayerState.IDLE;
    public String lastErrorName = "";
    public String lastMessage = "";
    public int retryCount;
    public int errorCount;
    public boolean retryPending;
    public boolean prepared;
    public boolean loading;
    public q_2 trackSelector;
    public int maxVideoBitrate;
    public final ArrayDeque recreateTimestamps;
    public long nextRecreateTime;
    public volatile RendererFactory cache;
    public final Object retryLock;
    public int playbackAttempts;
    public int stallCount;
    public int bufferRetries;
    public long seekPositionMs;
    public int seekCount;
    public Object trackGroups;
    public long lastPlayRequestTime;
    public final Object recoveryLock;
    public final MaintenanceTask positionUpdater;
    public final ExecutorService executor;

    /**
     * The application context comes from the first argument, and events and player notices go to
     * the second.
     */
    public PlayerController(PlaybackService context, PlaybackService playbackService) {
        this.service = playbackService;
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.mediaItemFactory = new androidx.emoji2.text.l_2(context);
        this.recreateTimestamps = new ArrayDeque();
        this.retryLock = new Object();
        this.seekPositionMs = -9223372036854775807L;
        this.trackGroups = F2.q_2.i;
        this.recoveryLock = new Object();
        this.executor = Executors.newSingleThreadExecutor();
        PlayerListener candidate = new PlayerListener(this);
        this.playerListener = candidate;

        // Posted once, ten seconds after construction.
        handler.postDelayed(new D1.h_2(16, this), 10_000);
        this.positionUpdater = new MaintenanceTask(this, 0);
    }

    /**
     * Only callbacks posted with retryLock as their token are removed, so queued recovery work
     * tagged with recoveryLock survives.
     */
    public final void cancelPendingRetry() {
        retryPending = false;
        handler.removeCallbacksAndMessages(retryLock);
    }

    public final void stopPlayback() {
        // Does nothing unless a prepare or a background rebuild is under way. Exceptions from the
        // player are swallowed.
        if (!prepared && !loading) return;

        prepared = false;
        loading = false;
        playbackAttempts = 0;
        seekCount = 0;
        trackGroups = F2.q_2.i;
        handler.removeCallbacksAndMessages(recoveryLock);

        try {
            C p = player;
            if (p != null) {
                p.T(0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The old player is released first, so the shared playerListener is detached from it before it
     * is added to the new one.
     */
    public final void rebuildPlayer() {
        releasePlayer();

        Context ctx = context;
        R2.g.d(ctx, "context");
        W2.j_2 initCb = new W2.j_2(4, this);
        C0.b alt = new C0.b(28, this);
        RendererFactory factory = new RendererFactory(ctx, initCb, alt);
        cache = factory;

        HashMap handlerMap = new HashMap();
        handlerMap.put(i0.m_2.c.a, 144179200);

        int minBuffer;
        int maxBuffer;
        int bufferPlayback;
        int bufferPlaybackRebuffering;

        StreamRequest req = request;
        // Radio uses no back buffer and a short 6–12 s window. Other streams keep 10 s behind and
        // a fixed 50 s ahead.
        boolean isRadio = req != null && req.isRadio();
        int targetBuffer = isRadio ? 0 : 10000;
        h0.g.a(targetBuffer, 0, "backBufferDurationMs", "0");
        // Only the radio values go through the checks, which enforce bufferForPlayback ≤ minBuffer
        // ≤ maxBuffer, for example 1500 ≤ 6000 ≤ 12000.
        if (isRadio) {
            h0.g.a(1500, 0, "bufferForPlaybackMs", "0");
            h0.g.a(1500, 0, "bufferForPlaybackAfterRebufferMs", "0");
            h0.g.a(6000, 1500, "minBufferMs", "bufferForPlaybackMs");
            h0.g.a(6000, 1500, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            h0.g.a(12000, 6000, "maxBufferMs", "minBufferMs");
            minBuffer = 6000;
            maxBuffer = 12000;
            bufferPlayback = 1500;
            bufferPlaybackRebuffering = 1500;
        } else {
            minBuffer = 50000;
            maxBuffer = 50000;
            bufferPlayback = 1000;
            bufferPlaybackRebuffering = 2000;
        }

        z0.d_2 allocator = new z0.d_2();
        h0.g loadControl = new h0.g(allocator, minBuffer, minBuffer, maxBuffer, maxBuffer, bufferPlayback,
                bufferPlayback, bufferPlaybackRebuffering, bufferPlaybackRebuffering, true, targetBuffer, true,
                handlerMap);

        Context appContext = this.context;
        q_2 selector = new q_2(appContext);
        y0.l_2 parameters = selector.e;
        parameters.getClass();
        y0.k_2 builder = new y0.k_2(parameters);
        int bitrate = maxVideoBitrate;
        // Only a positive maxVideoBitrate is applied. Zero or negative leaves both fields at
        // Integer.MAX_VALUE.
        if (bitrate > 0) {
            builder.a = Integer.MAX_VALUE;
            builder.b = bitrate;
        } else {
            builder.a = Integer.MAX_VALUE;
            builder.b = Integer.MAX_VALUE;
        }
        selector.m(new y0.l_2(builder));
        this.trackSelector = selector;

        h0.l_2 playerBuilder = new h0.l_2(this.context, factory);

        h0.k_2 loadControlSupplier = new h0.k_2(0, loadControl);
        // Every supplier assignment is checked against the builder's flag. The flag is set just
        // before construction, so all setup must come before that point.
        O.a_2.w(!playerBuilder.z);
        playerBuilder.f = loadControlSupplier;

        h0.k_2 trackSelectorSupplier = new h0.k_2(1, selector);
        O.a_2.w(!playerBuilder.z);
        playerBuilder.e = trackSelectorSupplier;

        O.a_2.w(!playerBuilder.z);
        playerBuilder.z = true;
        C exo = new C(playerBuilder);

        exo.b0();
        T_2 audioSession = exo.A;
        T_2 videoSession = exo.z;
        if (!videoSession.d) {
            videoSession.d = true;
            videoSession.a(true, videoSession.e);
        }
        if (!audioSession.d) {
            audioSession.d = true;
            audioSession.b(true, audioSession.e);
        }

        exo.b0();
        int a0Val = exo.a0;
        if (a0Val != Integer.MIN_VALUE) {
            exo.a0 = Integer.MIN_VALUE;
            exo.P(2, Integer.MIN_VALUE, 5);
        }

        StreamRequest req2 = request;
        boolean isRadio2 = req2 != null && req2.isRadio();
        Z.d_2 audioAttributes = new Z.d_2(isRadio2 ? 2 : 3);
        exo.b0();
        if (!exo.k0) {
            boolean eq = Objects.equals(exo.d0, audioAttributes);
            t_2 listeners = exo.m;
            if (!eq) {
                exo.d0 = audioAttributes;
                exo.P(1, audioAttributes, 3);
                listeners.c(20, new C0.b(11, audioAttributes));
            }
            K_2 internalPlayer = exo.l;
            Z.d_2 currentAudioAttrs = exo.d0;
            L_2 messageHandler = internalPlayer.o;
            messageHandler.getClass();
            c0.K_2 msg = L_2.d();
            msg.a = messageHandler.a.obtainMessage(31, 0, 0, currentAudioAttrs);
            msg.b();
            listeners.b();
        }

        exo.b0();
        // Volume is clamped into [0, 1], and listeners are told only when it changes.
        float vol = P_2.i(1f, 0f, 1f);
        if (exo.e0 != vol) {
            exo.e0 = vol;
            exo.l.o.c(32, vol).b();
            h0.o_2 volListener = new h0.o_2(vol);
            exo.m.e(22, volListener);
        }

        PlayerListener listener = this.playerListener;
        listener.getClass();
        exo.m.a(listener);

        // The service is told of the new instance only after the listener is attached.
        this.player = exo;
        this.service.notifyPlayer(exo);
    }

    public final boolean isPlayingOrBuffering() {
        C p = player;
        if (p == null) return false;
        return p.B() && (p.C() == 3 || p.C() == 2);
    }

    public final void playAsync(StreamRequest req, boolean forceRecreate) {
        // Posted, so the work runs on the main looper whatever thread calls this.
        handler.post(new UiRefreshTask(this, forceRecreate, req, 0));
    }

    /**
     * Radio goes through a full playStream with a new media item, while other streams re-prepare
     * in place. Any exception, or a missing player, escalates to recreatePlayer.
     */
    public final void recoverPlayer() {
        C p = this.player;
        if (p == null) {
            recreatePlayer();
            return;
        }
        try {
            StreamRequest req = this.request;
            if (req != null && req.isRadio()) {
                playStream("recover_rebuild");
            } else {
                p.L();
                p.S(true);
                setState(PlayerState.RECOVERING);
            }
        } catch (Exception ignored) {
            recreatePlayer();
        }
    }

    public final void recreatePlayer() {
        // At most ten recreates fit in any ten-minute window. Timestamps older than 600 000 ms are
        // dropped first, and an eleventh attempt falls back to recoverPlayer.
        long now = SystemClock.elapsedRealtime();
        // Drop recreate timestamps older than ten minutes
        while (true) {
            ArrayDeque times = this.recreateTimestamps;
            if (times.isEmpty()) break;
            Object first = times.peekFirst();
            R2.g.b(first);
            if (now - ((Number) first).longValue() <= 600_000) {
                break;
            }
            times.pollFirst();
        }

        if (this.recreateTimestamps.size() >= 10) {
            this.service.logEvent("warn", "RECREATE_RATE_LIMITED", "fallback_to_prepare");
            recoverPlayer();
            return;
        }

        this.recreateTimestamps.addLast(now);
        PlaybackService svc = this.service;
        svc.logEvent("warn", "PLAYER_RECREATE", "recreate=" + this.recreateTimestamps.size() + "/10min");

        rebuildPlayer();
        playStream("recreate");
    }

    public final void releasePlayer() {
        C p = this.player;
        if (p != null) {
            try {
                p.N(this.playerListener);
                p.m();
                p.M();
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
     * Ignored without a request, while a prepare or rebuild is running, or when a retry is already
     * queued, so errors that pile up collapse into one pending retry.
     */
    public final void scheduleRetry(String reason, boolean forceRecreate) {
        if (this.request == null) return;
        if (this.prepared || this.loading) return;
        if (this.retryPending) return;

        this.errorCount++;
        this.retryCount++;
        setState(PlayerState.RECOVERING);

        StreamRequest req = this.request;
        // Radio skips the timed retry and rebuilds in the background. This needs three or more
        // errors, nextRecreateTime to have passed, and at least 20 s since the last real play
        // request.
        if (req != null && req.isRadio()) {
            boolean threshold = this.errorCount >= 3;
            if (threshold && SystemClock.elapsedRealtime() >= this.nextRecreateTime) {
                long sincePlay = SystemClock.elapsedRealtime() - this.lastPlayRequestTime;
                if (sincePlay >= 20000) {
                    rebuildInBackground(reason);
                    return;
                }
            }
        }

        this.retryPending = true;

        // Exponential backoff starting at 1s, capped at 30s
        long delay = 1000L << (int) Math.min((long) 5, (this.errorCount - 1));
        delay = Math.min(delay, 30000L);
        // Every sixth error forces a recreate even when the caller did not ask for one.
        boolean needsRecreate = forceRecreate || this.errorCount % 6 == 0;

        PlaybackService svc = this.service;
        svc.logEvent("warn", "PLAYBACK_RECOVERY",
                reason + "|retry=" + this.errorCount + "|delay=" + delay + "ms|recreate=" + needsRecreate);

        PlayerStateTask retryTask = new PlayerStateTask(this, needsRecreate, 2);
        a0.h_2.L(this.handler, retryTask, this.retryLock, delay);
    }

    public final void setState(PlayerState newState) {
        PlayerState current = this.state;
        PlaybackService svc = this.service;
        // An unchanged state still rebuilds and dispatches the snapshot, so position and error
        // fields stay current.
        if (current == newState) {
            svc.cachedState = buildStatus();
            svc.dispatchState(false);
        } else {
            this.state = newState;
            svc.cachedState = buildStatus();
            svc.dispatchState(false);
        }
    }

    public final PlayerSnapshot buildStatus() {
        C p = this.player;
        StreamRequest req = this.request;

        long position = p != null ? p.v() : 0L;
        long bufferedPos = p != null ? p.o() : 0L;
        PlayerState st = this.state;
        boolean playing = p != null && p.g();

        String lastReq;
        // With no request the snapshot reports mode "tv" and empty protocol and url.
        if (req == null) {
            lastReq = "tv";
        } else {
            lastReq = req.mode;
        }

        String reqProto = req != null ? req.protocol : null;
        if (reqProto == null) reqProto = "";

        String lastErr = this.lastErrorName;
        String msg = this.lastMessage;
        int errCount = this.retryCount;
        boolean prep = this.prepared;
        String url = req != null ? req.url : "";

        int trackIdx = (prep && p != null) ? p.t() : 0;
        // Track index, count and title are reported only once prepared. Otherwise they are 0, 0
        // and "".
        int trackCount = prep ? ((List) this.trackGroups).size() : 0;

        String title = "";
        if (prep && p != null) {
            V_2 tline = p.x();
            A_2 mediaItem = null;
            if (!tline.p()) {
                int idx = p.t();
                mediaItem = tline.m(idx, (U_2) p.a, 0L).c;
            }
            if (mediaItem != null) {
                D_2 mediaMetadata = mediaItem.d;
                if (mediaMetadata != null) {
                    CharSequence cs = mediaMetadata.a;
                    if (cs != null) {
                        String s = cs.toString();
                        if (s != null) title = s;
                    }
                }
            }
        }

        return new PlayerSnapshot(st, playing, lastReq, reqProto, lastErr, position, bufferedPos, msg, errCount, prep, url, trackIdx, trackCount, title);
    }

    public final void playStream(String reason) {
        PlaybackService svc = this.service;
        StreamRequest req = this.request;
        if (req == null) return;
        C p = this.player;
        if (p == null) return;

        // Only these three reasons count as fresh play requests for the 20 s radio rule in
        // scheduleRetry.
        boolean match = reason.equals("play_request") || reason.equals("usb_backup_recovered") || reason.equals("nightly_maintenance");
        if (match) {
            this.lastPlayRequestTime = SystemClock.elapsedRealtime();
        }

        try {
            v0.a_2 mediaItem = this.mediaItemFactory.b(req);
            p.b0();
            p.b0();
            p.Q(Collections.singletonList(mediaItem));
            p.L();
            p.S(true);
            setState(PlayerState.CONNECTING);

            svc.logEvent("info", "PLAY_STREAM", req.protocol + "|" + req.mode + "|" + reason);
        } catch (Exception e) {
            this.lastErrorName = e.getClass().getSimpleName();
            PlaybackService svc2 = this.service;
            svc2.logEvent("error", "PLAY_STREAM_FAILED", this.lastErrorName);
            // Start failures go through the same backoff path as playback errors.
            scheduleRetry("start_failed", false);
        }
    }

    public final void rebuildInBackground(String reason) {
        if (this.prepared || this.loading) return;
        // loading is set before the task is queued, so repeat calls and scheduleRetry back off
        // until it finishes.
        this.loading = true;
        WorkRunnable task = new WorkRunnable(this.context, this, reason, 12);
        this.executor.execute(task);
    }
}
