/*
 * Runnable that runs one PlayerController job picked by mode, reading the controller's fields when
 * run rather than when built.
 */
package app.media.scan;

/**
 * Mode 0 queues the stream probe in USB backup, with a request. Every other mode rebuilds and
 * restarts playback for the current request.
 */
public final class MaintenanceTask implements Runnable {
    public final int mode;
    public final PlayerController owner;

    public MaintenanceTask(PlayerController playerController, int mode) {
        this.mode = mode;
        this.owner = playerController;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerController controller = this.owner;
                StreamRequest request = controller.request;
                // The probe is an ActivityRunnable with mode 2 handed to the controller's
                // executor, so it runs wherever that executor runs it, not inline here.
                if (controller.usbBackupActive && request != null) {
                    app.tasks.ActivityRunnable task = new app.tasks.ActivityRunnable(request, 2, controller);
                    controller.executor.execute(task);
                }
                break;
            }
            default: {
                PlayerController controller = this.owner;
                // Without a request nothing is logged or rebuilt; with one, playStream follows
                // rebuildPlayer with the reason nightly_maintenance.
                if (controller.request != null) {
                    controller.service.logEvent("info", "NIGHTLY_PLAYER_REBUILD", "scheduled_maintenance");
                    controller.rebuildPlayer();
                    controller.playStream("nightly_maintenance");
                }
            }
        }
    }
}
