package D1;

import app.watchdog.PlaybackMonitor;

/**
 * R8-merged Runnable; the kind selects the body.
 */
public final class h_2 implements Runnable {
    public final int kind;
    public final Object target;

    public h_2(int kind, Object target) {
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
            case 16: {
                // PlayerController start-up (posted once, 10 s after construction): books the
                // nightly player rebuild (MaintenanceTask mode 1) for the next 04:00, and itself a
                // minute later to book the night after.
                app.media.scan.PlayerController controller = (app.media.scan.PlayerController) this.target;
                java.util.Calendar next = java.util.Calendar.getInstance();
                next.set(java.util.Calendar.HOUR_OF_DAY, 4);
                next.set(java.util.Calendar.MINUTE, 0);
                next.set(java.util.Calendar.SECOND, 0);
                next.set(java.util.Calendar.MILLISECOND, 0);
                if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                    next.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
                long delay = next.getTimeInMillis() - System.currentTimeMillis();
                controller.handler.postDelayed(new app.media.scan.MaintenanceTask(controller, 1), delay);
                controller.handler.postDelayed(this, delay + 60_000L);
                break;
            }
        }
    }
}
