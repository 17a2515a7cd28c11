/*
 * Watches playback health through periodic ticks and decides when to escalate a recovery stage.
 * Each tick turns the time since the previous tick into a clamped delta and feeds it to counters
 * for continuous buffering, stalled position, missing video frames and stable health. It then
 * picks one stall reason by priority. A reason yields a Decision only if 5 s have passed since the
 * last action, raising the stage by one up to 3. Ninety seconds of stable playback returns the
 * stage to 0, and every public method is synchronized on the instance.
 */
package com.cytavia.oxiplayfull.service.recovery;

import androidx.media3.common.Player;

public class PlaybackRecoverySupervisor {

    /**
     * Player state for one tick; null strings become empty so later checks need no null tests, and
     * an empty videoSize keeps the no-video detector disarmed.
     */
    public static final class Input {
        public final int playbackState;
        public final boolean isPlaying;
        public final long currentPositionMs;
        public final String mode;
        public final long lastVideoFrameRealtimeMs;
        public final boolean videoTrackPresent;
        public final String videoSize;
        public final String lastError;

        public Input(int playbackState,
                     boolean isPlaying,
                     long currentPositionMs,
                     String mode,
                     long lastVideoFrameRealtimeMs,
                     boolean videoTrackPresent,
                     String videoSize,
                     String lastError) {
            this.playbackState = playbackState;
            this.isPlaying = isPlaying;
            this.currentPositionMs = currentPositionMs;
            this.mode = mode == null ? "" : mode;
            this.lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs;
            this.videoTrackPresent = videoTrackPresent;
            this.videoSize = videoSize == null ? "" : videoSize;
            this.lastError = lastError == null ? "" : lastError;
        }
    }

    /**
     * Escalation result from tick: stage is 1 to 3 and code is RECOVERY_STAGE followed by that
     * stage.
     */
    public static final class Decision {
        public final int stage;
        public final String reason;
        public final String code;
        public final String detail;

        public Decision(int stage, String reason, String code, String detail) {
            this.stage = stage;
            this.reason = reason;
            this.code = code;
            this.detail = detail;
        }
    }

    private static final long DEFAULT_NO_VIDEO_TIMEOUT_MS = 45_000L;

    /**
     * A long gap between ticks adds at most 10 s to any counter.
     */
    private static final long MAX_TICK_DELTA_MS = 10_000L;
    /**
     * Position must advance at least this much per tick to count as progress; it is also the
     * frame-age limit for stable playback.
     */
    private static final long NO_PROGRESS_DELTA_MS = 250L;

    private long lastTickRealtimeMs = -1L;
    private long lastPositionMs = -1L;
    private long stagnantProgressMs = 0L;
    private long continuousBufferingMs = 0L;
    private long noVideoFramesMs = 0L;
    private long stableHealthyMs = 0L;

    /**
     * Ranges from 0 to 3 and survives resetPlaybackSession; only 90 s of stable playback or the
     * no-video cap lowers it.
     */
    private int currentStage = 0;
    /**
     * Starting at 0, the cooldown blocks the first action only while nowRealtimeMs is under 5000.
     */
    private long lastActionRealtimeMs = 0L;
    private String activeReason = "";

    private boolean noVideoEnabled = false;
    private long noVideoTimeoutMs = DEFAULT_NO_VIDEO_TIMEOUT_MS;
    private boolean noVideoEscalationEnabled = false;
    private boolean noVideoDetectorArmed = false;

    public synchronized void configureNoVideoPolicy(boolean enabled,
                                                    long timeoutMs,
                                                    boolean escalationEnabled) {
        noVideoEnabled = enabled;
        // A zero or negative timeout falls back to the 45 s default.
        noVideoTimeoutMs = timeoutMs > 0L ? timeoutMs : DEFAULT_NO_VIDEO_TIMEOUT_MS;
        noVideoEscalationEnabled = escalationEnabled;
        // Turning the policy off clears the counter and armed flag at once and drops an active
        // no-video reason.
        if (!noVideoEnabled) {
            noVideoFramesMs = 0L;
            noVideoDetectorArmed = false;
            if ("STALL_NO_VIDEO_FRAMES".equals(activeReason)) {
                activeReason = "";
            }
        }
    }

    public synchronized Decision tick(Input input, long nowRealtimeMs) {
        // Stability is updated last because it reads the other counters' fresh values.
        long deltaMs = computeTickDelta(nowRealtimeMs);

        updateBufferingCounter(input, deltaMs);
        updateProgressCounter(input, deltaMs);
        updateVideoCounter(input, deltaMs, nowRealtimeMs);
        updateStabilityCounter(input, deltaMs);

        String reason = resolveReason();
        // No stall clears the reason but keeps the stage, so a later stall escalates from there.
        if (reason.isEmpty()) {
            activeReason = "";
            return null;
        }

        // Without escalation a missing-video stall never goes past the first stage.
        if ("STALL_NO_VIDEO_FRAMES".equals(reason) && !noVideoEscalationEnabled) {
            // At stage 2 this pulls the stage down to 1 and takes no action; at stage 0 it falls
            // through and may reach stage 1.
            if (currentStage >= 1) {
                currentStage = 1;
                activeReason = reason;
                return null;
            }
        }

        // With the last action at 100000, a stall at 103000 is only recorded as active, while one
        // at 105000 acts.
        if (nowRealtimeMs - lastActionRealtimeMs < 5_000L) {
            activeReason = reason;
            return null;
        }

        // The stage stays at 3, so a continuing stall returns a stage-3 decision every 5 s.
        currentStage = Math.min(3, currentStage + 1);
        lastActionRealtimeMs = nowRealtimeMs;
        activeReason = reason;

        String code = "RECOVERY_STAGE" + currentStage;
        String detail = reason
                + " buffering_ms=" + continuousBufferingMs
                + " stagnation_ms=" + stagnantProgressMs
                + " novideo_ms=" + noVideoFramesMs
                + " err=" + input.lastError;
        return new Decision(currentStage, reason, code, detail);
    }

    public synchronized void resetPlaybackSession() {
        lastPositionMs = -1L;
        stagnantProgressMs = 0L;
        continuousBufferingMs = 0L;
        noVideoFramesMs = 0L;
        stableHealthyMs = 0L;
        activeReason = "";
        lastTickRealtimeMs = -1L;
        noVideoDetectorArmed = false;
    }

    public synchronized long getContinuousBufferingMs() {
        return continuousBufferingMs;
    }

    public synchronized long getNoVideoFramesMs() {
        return noVideoFramesMs;
    }

    public synchronized boolean isNoVideoDetectorArmed() {
        return noVideoDetectorArmed;
    }

    public synchronized int getCurrentStage() {
        return currentStage;
    }

    public synchronized String getActiveReason() {
        return activeReason;
    }

    public synchronized boolean isNoVideoEnabled() {
        return noVideoEnabled;
    }

    private long computeTickDelta(long nowRealtimeMs) {
        long deltaMs;
        // The first tick after construction or reset adds no time, and a clock going backwards
        // also gives 0.
        if (lastTickRealtimeMs < 0L) {
            deltaMs = 0L;
        } else {
            deltaMs = nowRealtimeMs - lastTickRealtimeMs;
        }
        if (deltaMs < 0L) {
            deltaMs = 0L;
        }
        if (deltaMs > MAX_TICK_DELTA_MS) {
            deltaMs = MAX_TICK_DELTA_MS;
        }
        lastTickRealtimeMs = nowRealtimeMs;
        return deltaMs;
    }

    private void updateBufferingCounter(Input input, long deltaMs) {
        boolean buffering = input.playbackState == Player.STATE_BUFFERING;
        if (buffering) {
            continuousBufferingMs += deltaMs;
        } else {
            continuousBufferingMs = 0L;
        }
    }

    private void updateProgressCounter(Input input, long deltaMs) {
        // While paused or buffering the position becomes the baseline, so resuming does not count
        // the pause as stagnation.
        boolean shouldTrackProgress = input.isPlaying && input.playbackState != Player.STATE_BUFFERING;
        if (!shouldTrackProgress) {
            lastPositionMs = input.currentPositionMs;
            stagnantProgressMs = 0L;
            return;
        }

        if (lastPositionMs < 0L) {
            lastPositionMs = input.currentPositionMs;
            return;
        }

        long progressDelta = input.currentPositionMs - lastPositionMs;
        lastPositionMs = input.currentPositionMs;
        // With ticks 1000 ms apart, moving from 5000 to 5100 adds 1000 to stagnation, while moving
        // to 5300 resets it; a backward seek also counts as no progress.
        if (progressDelta < NO_PROGRESS_DELTA_MS) {
            stagnantProgressMs += deltaMs;
        } else {
            stagnantProgressMs = 0L;
        }
    }

    private void updateVideoCounter(Input input, long deltaMs, long nowRealtimeMs) {
        boolean hasVideoSize = !input.videoSize.isEmpty();
        noVideoDetectorArmed = noVideoEnabled
                && "tv".equalsIgnoreCase(input.mode)
                && input.isPlaying
                && input.playbackState == Player.STATE_READY
                && input.videoTrackPresent
                && hasVideoSize;

        if (!noVideoDetectorArmed) {
            noVideoFramesMs = 0L;
            return;
        }

        // Without a frame time the counter grows by tick deltas; with one it is the frame's age,
        // so now 60000 and last frame 14000 gives 46000, past the 45 s default.
        if (input.lastVideoFrameRealtimeMs <= 0L) {
            noVideoFramesMs += deltaMs;
            return;
        }

        long sinceFrameMs = nowRealtimeMs - input.lastVideoFrameRealtimeMs;
        noVideoFramesMs = Math.max(0L, sinceFrameMs);
    }

    private void updateStabilityCounter(Input input, long deltaMs) {
        // A frame within the last 250 ms counts as video flowing, like progress of 250 ms or more.
        boolean stable = input.isPlaying
                && input.playbackState == Player.STATE_READY
                && stagnantProgressMs == 0L
                && continuousBufferingMs == 0L
                && noVideoFramesMs < NO_PROGRESS_DELTA_MS;

        // From 90 s of healthy time on, every healthy tick resets the stage and reason; any
        // unhealthy tick restarts the count.
        if (stable) {
            stableHealthyMs += deltaMs;
            if (stableHealthyMs >= 90_000L) {
                currentStage = 0;
                activeReason = "";
            }
            return;
        }

        stableHealthyMs = 0L;
    }

    private String resolveReason() {
        // Missing frames outrank buffering over 20 s, which outranks no progress over 25 s; only
        // one reason is reported.
        if (noVideoEnabled && noVideoFramesMs >= noVideoTimeoutMs) {
            return "STALL_NO_VIDEO_FRAMES";
        }
        if (continuousBufferingMs >= 20_000L) {
            return "STALL_BUFFERING";
        }
        if (stagnantProgressMs >= 25_000L) {
            return "STALL_NO_PROGRESS";
        }
        return "";
    }
}
