/*
 * Turns Media3 player callbacks into updates on one shared PlayerController, whose fields it reads
 * and writes directly, and keeps no state of its own. A player error is first named from its code
 * and stored on the controller. It then takes one of three paths: skip ahead on the USB backup
 * path, reseek to the live edge when behind the live window, or log and hand off to scheduleRetry
 * marked as decoder or general. Playback states and isPlaying changes map onto PlayerState values,
 * and reaching READY clears the recovery counters. Several callbacks act differently, or do
 * nothing, while controller.usbBackupActive is set.
 */
package app.media.scan;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Every callback acts on the single controller passed to the constructor and returns nothing, so
 * its only effects are the controller's fields, the controller's service and calls on the player.
 */
public final class PlayerListener implements Player.Listener {

    /**
     * The listener writes lastErrorName, videoSize, the counters and seekPositionMs here and reads
     * state, usbBackupActive and player. A change to how the controller uses these fields changes
     * the outcome of every callback.
     */
    public final PlayerController controller;

    public PlayerListener(PlayerController owner) {
        this.controller = owner;
    }

    /**
     * Sets lastErrorName before any branch, so every path leaves it updated, including the USB
     * path and a failed live reseek.
     */
    @Override
    public final void onPlayerError(PlaybackException error) {
        R2.g.e(error, "error");
        int code = error.errorCode;
        String name;
        // Each listed Media3 error code maps to its constant's name. For example, 2001 gives
        // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED and 4003 gives ERROR_CODE_DECODING_FAILED.
        switch (code) {
            case -6:
                name = "ERROR_CODE_NOT_SUPPORTED";
                break;
            case -4:
                name = "ERROR_CODE_PERMISSION_DENIED";
                break;
            case -3:
                name = "ERROR_CODE_BAD_VALUE";
                break;
            case -2:
                name = "ERROR_CODE_INVALID_STATE";
                break;
            case -110:
                name = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                break;
            case -109:
                name = "ERROR_CODE_END_OF_PLAYLIST";
                break;
            case -108:
                name = "ERROR_CODE_SETUP_REQUIRED";
                break;
            case -107:
                name = "ERROR_CODE_SKIP_LIMIT_REACHED";
                break;
            case -106:
                name = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                break;
            case -105:
                name = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                break;
            case -104:
                name = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                break;
            case -103:
                name = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                break;
            case -102:
                name = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                break;
            case -100:
                name = "ERROR_CODE_DISCONNECTED";
                break;
            case 1000:
                name = "ERROR_CODE_UNSPECIFIED";
                break;
            case 1001:
                name = "ERROR_CODE_REMOTE_ERROR";
                break;
            case 1002:
                name = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                break;
            case 1003:
                name = "ERROR_CODE_TIMEOUT";
                break;
            case 1004:
                name = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                break;
            case 2000:
                name = "ERROR_CODE_IO_UNSPECIFIED";
                break;
            case 2001:
                name = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                break;
            case 2002:
                name = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                break;
            case 2003:
                name = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                break;
            case 2004:
                name = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                break;
            case 2005:
                name = "ERROR_CODE_IO_FILE_NOT_FOUND";
                break;
            case 2006:
                name = "ERROR_CODE_IO_NO_PERMISSION";
                break;
            case 2007:
                name = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                break;
            case 2008:
                name = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                break;
            case 3001:
                name = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                break;
            case 3002:
                name = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                break;
            case 3003:
                name = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                break;
            case 3004:
                name = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                break;
            case 4001:
                name = "ERROR_CODE_DECODER_INIT_FAILED";
                break;
            case 4002:
                name = "ERROR_CODE_DECODER_QUERY_FAILED";
                break;
            case 4003:
                name = "ERROR_CODE_DECODING_FAILED";
                break;
            case 4004:
                name = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                break;
            case 4005:
                name = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                break;
            case 4006:
                name = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                break;
            case 5001:
                name = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                break;
            case 5002:
                name = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                break;
            case 5003:
                name = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                break;
            case 5004:
                name = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                break;
            case 6000:
                name = "ERROR_CODE_DRM_UNSPECIFIED";
                break;
            case 6001:
                name = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                break;
            case 6002:
                name = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                break;
            case 6003:
                name = "ERROR_CODE_DRM_CONTENT_ERROR";
                break;
            case 6004:
                name = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                break;
            case 6005:
                name = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                break;
            case 6006:
                name = "ERROR_CODE_DRM_SYSTEM_ERROR";
                break;
            case 6007:
                name = "ERROR_CODE_DRM_DEVICE_REVOKED";
                break;
            case 6008:
                name = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                break;
            case 7000:
                name = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            case 7001:
                name = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            // Codes not listed are split at 1000000: 1000005 gives "custom error code", while 999,
            // -1 or -5 give "invalid error code".
            default:
                name = code >= 1000000 ? "custom error code" : "invalid error code";
        }
        this.controller.lastErrorName = name;

        // On the USB backup path (logged as a USB backup track error) an error never schedules a
        // retry. It moves to the next item, or to index 0 at 0 ms when there is none. Any
        // exception is swallowed and the method returns either way.
        if (this.controller.usbBackupActive) {
            this.controller.service.logEvent("warn", "USB_BACKUP_TRACK_ERROR", name);
            try {
                ExoPlayer playerVal = this.controller.player;
                if (playerVal != null) {
                    // Lompat ke track berikutnya, atau kembali ke awal bila tidak ada
                    int firstNextIdx = playerVal.getNextMediaItemIndex();
                    // getNextMediaItemIndex returns -1 (C.INDEX_UNSET) when there is no next item,
                    // and the result also depends on the player's repeat and shuffle modes.
                    boolean hasNext = firstNextIdx != -1;
                    if (hasNext) {
                        playerVal.seekToNextMediaItem();
                    } else {
                        playerVal.seekTo(0, 0L);
                    }
                    // A player error leaves the player idle, so prepare is called after the seek.
                    // Without it the seek alone would not restart playback.
                    playerVal.prepare();
                    playerVal.setPlayWhenReady(true);
                }
            } catch (Exception ignored) {
            }
            return;
        }

        // Code 1002 is handled in place by jumping to the default position, which for a live
        // stream is the live edge, and preparing again. The return skips the retry path. If any
        // call throws, control falls through, and the error is logged and retried as
        // "player_error" with false.
        if (code == 1002) {
            this.controller.service.logEvent("warn", "BEHIND_LIVE_RESEEK", "seek_to_live");
            try {
                ExoPlayer p = this.controller.player;
                if (p != null) p.seekToDefaultPosition();
                ExoPlayer p2 = this.controller.player;
                if (p2 != null) p2.prepare();
                // RECOVERING is set only after both player calls have returned without throwing.
                this.controller.setState(PlayerState.RECOVERING);
                return;
            } catch (Exception ignored) {
            }
        }

        // Logs lastErrorName, which at this point holds the name computed above.
        this.controller.service.logEvent("error", "PLAYER_ERROR", this.controller.lastErrorName);
        // Decoder errors are codes 4001 to 4004 plus 5001 and 5002. The codes 4005, 4006, 5003 and
        // 5004 count as plain player errors. For example, 4003 calls
        // scheduleRetry("decoder_error", true) and 2001 calls scheduleRetry("player_error",
        // false).
        boolean isDecoder = code == 5001 || code == 5002
                || code == 4001 || code == 4002 || code == 4003 || code == 4004;
        this.controller.scheduleRetry(isDecoder ? "decoder_error" : "player_error", isDecoder);
    }

    /**
     * Track changes matter only on the USB backup path. cachedState is refreshed from
     * controller.snapshot() before dispatchState(false) runs, and that order is kept. The item and
     * reason are not used, and on the live path the callback does nothing.
     */
    @Override
    public final void onMediaItemTransition(MediaItem item, int reason) {
        if (this.controller.usbBackupActive) {
            this.controller.service.cachedState = this.controller.snapshot();
            this.controller.service.dispatchState(false);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // The int values are Media3's Player.STATE_* constants. Any other value reaches default
        // and changes nothing.
        switch (state) {
            case 2: // STATE_BUFFERING
                this.controller.setState(PlayerState.CONNECTING);
                break;
            case 3: // STATE_READY
                PlayerController con = this.controller;
                // Reaching READY counts as a recovered connection. The error, stall, buffer-retry
                // and seek counters go back to 0, and seekPositionMs goes to Long.MIN_VALUE + 1.
                con.errorCount = 0;
                con.stallCount = 0;
                con.bufferRetries = 0;
                con.seekCount = 0;
                con.seekPositionMs = -9223372036854775807L;
                ExoPlayer p = con.player;
                // READY alone is not playback. With playWhenReady false or playback suppressed,
                // isPlaying is false and the state stays CONNECTING until onIsPlayingChanged
                // reports true. A null player also gives CONNECTING.
                con.setState(p != null && p.isPlaying() ? PlayerState.PLAYING : PlayerState.CONNECTING);
                break;
            case 4: // STATE_ENDED
                // An ending stream on the live path is logged and retried. On the USB backup path
                // ending does nothing.
                if (!this.controller.usbBackupActive) {
                    this.controller.service.logEvent("warn", "STREAM_ENDED", "live_stream_ended");
                    this.controller.scheduleRetry("stream_ended", false);
                }
                break;
            case 1: // STATE_IDLE
                // Idle is ignored in USB backup. Otherwise only PLAYING drops to RECOVERING, and
                // any other state is kept.
                if (this.controller.usbBackupActive) return;
                if (this.controller.state == PlayerState.PLAYING) {
                    this.controller.setState(PlayerState.RECOVERING);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A value of true always sets PLAYING. A value of false only demotes PLAYING to CONNECTING, so
     * RECOVERING or any other state set elsewhere survives when playback stops.
     */
    @Override
    public final void onIsPlayingChanged(boolean playing) {
        if (playing) {
            this.controller.setState(PlayerState.PLAYING);
        } else if (this.controller.state == PlayerState.PLAYING) {
            this.controller.setState(PlayerState.CONNECTING);
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize size) {
        R2.g.e(size, "videoSize");
        // A width or height of zero or less is dropped and the last valid text is kept. For
        // example, 1920 and 1080 give "1920x1080", written to videoSize.
        if (size.width > 0 && size.height > 0) {
            this.controller.videoSize = size.width + "x" + size.height;
        }
    }
}
