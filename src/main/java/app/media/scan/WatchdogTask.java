/*
 * Runs one of three PlayerController checks picked by mode, with message as the log reason. Mode 0
 * nudges a stuck player by seeking to where it already is, and mode 1 only logs. Any other mode
 * recovers a player that is neither playing nor buffering or, in USB backup, queues the stream
 * probe.
 */
package app.media.scan;

import androidx.media3.exoplayer.ExoPlayer;

public final class WatchdogTask implements Runnable {
    public final int mode;
    public final PlayerController owner;
    public final String message;

    public WatchdogTask(PlayerController playerController, String str, int i) {
        this.mode = i;
        this.owner = playerController;
        this.message = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerController controller = this.owner;
                ExoPlayer playback = controller.player;
                // Acts only with a player and a request, while not in USB backup, and when the playback state
                // is not 1.
                if (playback != null && controller.request != null && !controller.usbBackupActive && playback.getPlaybackState() != 1) {
                    controller.service.logEvent("warn", "VIDEO_FROZEN", this.message);
                    // The seek keeps the current item and position; if reading them or seeking
                    // throws, the player is recreated instead.
                    try {
                        long currentPosition = playback.getCurrentPosition();
                        playback.seekTo(playback.getCurrentMediaItemIndex(), currentPosition);
                    } catch (Exception e) {
                        controller.recreatePlayer();
                    }
                }
                break;
            }
            case 1:
                this.owner.service.logEvent("info", "DECODER_INPUT_LIMIT", this.message);
                break;
            default: {
                PlayerController controller = this.owner;
                StreamRequest request = controller.request;
                if (request != null) {
                    boolean usbBackupActive = controller.usbBackupActive;
                    if (!usbBackupActive) {
                        // Only a player that is neither playing nor buffering is recovered, and
                        // any pending retry is cancelled first.
                        if (!controller.isPlayingOrBuffering()) {
                            controller.service.logEvent("info", "RECOVERY_NUDGE", this.message);
                            controller.cancelPendingRetry();
                            controller.recoverPlayer();
                        }
                    } else if (usbBackupActive && request != null) {
                        // This branch is reached only with usbBackupActive set and a request
                        // present, and it queues the same ActivityRunnable mode 2 probe on the
                        // executor as MaintenanceTask mode 0.
                        app.tasks.ActivityRunnable task = new app.tasks.ActivityRunnable(request, 2, controller);
                        controller.executor.execute(task);
                    }
                }
                break;
            }
        }
    }
}
