/*
 * Runnable for three PlayerController state changes, with the meaning of flag set by mode: in mode
 * 0 it picks UNAVAILABLE over IDLE, in mode 1 it is the probe result, and otherwise it picks
 * recreatePlayer over recoverPlayer. Mode 1 drives the USB backup probe loop. It reposts the
 * controller's usbProbeTask under usbProbeToken on the controller's handler while backup is
 * active, until two successes in a row end backup.
 */
package app.media.scan;

import android.os.Handler;

import com.cytavia.oxiplayfull.service.PlaybackService;

import androidx.core.os.HandlerCompat;

/**
 * Mode 0 stops and releases the player, mode 1 handles a probe result in USB backup, and any
 * other mode runs a due retry.
 */
public final class PlayerStateTask implements Runnable {
    public final int mode;
    public final PlayerController owner;
    public final boolean flag;

    public PlayerStateTask(PlayerController playerController, boolean flag, int mode) {
        this.mode = mode;
        this.owner = playerController;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerController controller = this.owner;
                controller.cancelPendingRetry();
                controller.exitUsbBackup();
                // Clearing request makes MaintenanceTask, WatchdogTask modes 0 and 2, and
                // UiRefreshTask mode 1 skip their work until a new request is set.
                controller.request = null;
                controller.releasePlayer();
                controller.setState(this.flag ? PlayerState.UNAVAILABLE : PlayerState.IDLE);
                break;
            }
            case 1: {
                PlayerController controller = this.owner;
                if (controller.usbBackupActive) {
                    // Posting with usbProbeToken as the token lets these callbacks be removed
                    // together by that token.
                    Object token = controller.usbProbeToken;
                    Handler handler = controller.handler;
                    MaintenanceTask maintenanceTask = controller.usbProbeTask;
                    // A true result extends the streak. At the second consecutive success (streak
                    // 2) playback restarts; on the first, usbProbeTask is passed to HandlerCompat.postDelayed
                    // with 5000 ms.
                    if (this.flag) {
                        int streak = controller.probeOkStreak + 1;
                        controller.probeOkStreak = streak;
                        PlaybackService service = controller.service;
                        if (streak >= 2) {
                            String reason = "probe_ok_x" + streak;
                            // Exiting also zeroes errorCount, so the stream restarted with reason
                            // usb_backup_recovered begins with no carried-over errors; on the
                            // usual exit the log reason reads probe_ok_x2.
                            if (controller.usbBackupActive) {
                                controller.exitUsbBackup();
                                controller.errorCount = 0;
                                service.logEvent("info", "USB_BACKUP_EXIT", reason);
                                controller.playStream("usb_backup_recovered");
                            }
                        } else {
                            service.logEvent("info", "USB_BACKUP_PROBE_OK", "streak=" + streak);
                            HandlerCompat.postDelayed(handler, maintenanceTask, token, 5000L);
                        }
                    } else {
                        // A false result resets the streak to 0, and usbProbeTask is passed on
                        // with 20000 ms.
                        controller.probeOkStreak = 0;
                        HandlerCompat.postDelayed(handler, maintenanceTask, token, 20000L);
                    }
                }
                break;
            }
            default: {
                PlayerController controller = this.owner;
                // retryPending is cleared before recovery starts, marking the scheduled retry as
                // already run.
                controller.retryPending = false;
                if (this.flag) {
                    controller.recreatePlayer();
                } else {
                    controller.recoverPlayer();
                }
                break;
            }
        }
    }
}
