/*
 * Detects stalled playback by polling a Probe every tickMs on a main-looper Handler and notifying
 * the Listener once position progress has been too small for long enough. start posts the first
 * tick, and each tick reposts itself while running is set. stop clears the flag, removes pending
 * ticks and clears the counters.
 */
package com.cytavia.oxiplayfull.service;

import android.os.Handler;
import android.os.Looper;

public class WatchdogManager {
    public interface Probe {
        boolean isBuffering();
        boolean isPlaying();
        long getPositionMs();
    }

    public interface Listener {
        void onFreezeDetected(long stalledMs);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long tickMs;
    private final long freezeThresholdMs;
    private final Probe probe;
    private final Listener listener;

    /**
     * -1 means no baseline yet, so the first active tick only records the position.
     */
    private long lastPositionMs = -1;
    private long stagnantMs = 0;
    private boolean running = false;

    public WatchdogManager(long tickMs, long freezeThresholdMs, Probe probe, Listener listener) {
        this.tickMs = tickMs;
        this.freezeThresholdMs = freezeThresholdMs;
        this.probe = probe;
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        reset();
        handler.postDelayed(tickRunnable, tickMs);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
        reset();
    }

    public void reset() {
        lastPositionMs = -1;
        stagnantMs = 0;
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Without this check, a tick already running when stop is called would post the loop
            // again.
            if (!running) return;
            tick();
            handler.postDelayed(this, tickMs);
        }
    };

    // Counts time during which playback is active but the position advances less than 250 ms per tick.
    private void tick() {
        // Pausing or buffering clears both the counter and the baseline, so only uninterrupted
        // active playback can build up a stall.
        if (!probe.isPlaying() || probe.isBuffering()) {
            reset();
            return;
        }

        long pos = probe.getPositionMs();
        if (lastPositionMs < 0) {
            lastPositionMs = pos;
            return;
        }

        long delta = pos - lastPositionMs;
        lastPositionMs = pos;

        // Example: with tickMs 1000 and a threshold of 5000, five ticks in a row with under 250 ms
        // of progress reach 5000 and fire. A backward seek gives a negative delta and also counts
        // as a stall. After firing, reset requires a new baseline plus the full threshold again.
        if (delta < 250) {
            stagnantMs += tickMs;
            if (stagnantMs >= freezeThresholdMs) {
                listener.onFreezeDetected(stagnantMs);
                reset();
            }
        } else {
            stagnantMs = 0;
        }
    }
}
