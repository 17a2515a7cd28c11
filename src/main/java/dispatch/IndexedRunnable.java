package dispatch;

import android.os.SystemClock;

import app.watchdog.FreezeWatchdog;

/**
 * R8-merged Runnable. Kind 15: the FreezeWatchdog tick, once a second on the main looper (the
 * ladder waits 5 s of stall and 2 s between steps, so a second is fine-grained enough).
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        FreezeWatchdog watchdog = (FreezeWatchdog) this.target;
        FreezeWatchdog.check(watchdog, SystemClock.elapsedRealtime());
        watchdog.mainHandler.postDelayed(this, 1000L);
    }
}
