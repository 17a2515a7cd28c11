/*
 * One Runnable type serves three repeating jobs, chosen by kind: a playback sample every 30 s, a
 * freeze check every second, and booking the nightly 04:00 player rebuild. Each case casts target
 * to its owner and reposts this same instance on that owner's handler, so each job repeats for as
 * long as that handler runs it. Any other kind does nothing and is not reposted.
 */
package dispatch;

import android.os.SystemClock;

import java.util.Calendar;

import app.media.scan.MaintenanceTask;
import app.media.scan.PlayerController;
import app.watchdog.FreezeWatchdog;
import app.watchdog.PlaybackMonitor;

/**
 * R8-merged Runnable; the kind selects the body.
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
        switch (this.kind) {
            case 14: {
                // PlaybackMonitor tick: one sample now, the next in 30 s.
                PlaybackMonitor monitor = (PlaybackMonitor) this.target;
                PlaybackMonitor.sample(monitor);
                monitor.mainHandler.postDelayed(this, 30_000L);
                break;
            }
            case 15: {
                // FreezeWatchdog tick, once a second on the main looper (the ladder waits 5 s of
                // stall and 2 s between steps, so a second is fine-grained enough).
                FreezeWatchdog watchdog = (FreezeWatchdog) this.target;
                // elapsedRealtime is monotonic, so stall times are not disturbed by changes to the
                // wall clock.
                FreezeWatchdog.check(watchdog, SystemClock.elapsedRealtime());
                watchdog.mainHandler.postDelayed(this, 1000L);
                break;
            }
            case 16: {
                // PlayerController start-up (posted once, 10 s after construction): books the
                // nightly player rebuild (MaintenanceTask mode 1) for the next 04:00, and itself a
                // minute later to book the night after.
                PlayerController controller = (PlayerController) this.target;
                Calendar next = Calendar.getInstance();
                next.set(Calendar.HOUR_OF_DAY, 4);
                next.set(Calendar.MINUTE, 0);
                next.set(Calendar.SECOND, 0);
                next.set(Calendar.MILLISECOND, 0);
                // Example: at 03:10 the target stays today's 04:00, a delay of 50 min. At exactly
                // 04:00, or at 15:00, it moves to tomorrow's 04:00.
                if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                    // Calendar.add on DAY_OF_MONTH rolls the month and year over when needed.
                    next.add(Calendar.DAY_OF_MONTH, 1);
                }
                long delay = next.getTimeInMillis() - System.currentTimeMillis();
                controller.handler.postDelayed(new MaintenanceTask(controller, 1), delay);
                // Running again one minute after the rebuild puts today's 04:00 in the past, so
                // the recomputed target is the following night.
                controller.handler.postDelayed(this, delay + 60_000L);
                break;
            }
        }
    }
}
