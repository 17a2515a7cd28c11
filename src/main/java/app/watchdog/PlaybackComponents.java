/*
 * Wires the playback watchdog pieces for one playback service: the process event log, a
 * PlaybackMonitor that samples and reports, and a FreezeWatchdog fed by two StateProvider
 * functions. ReportCallback and StateProvider hold a reference back to this object and read its
 * player, reporter and eventLog at each call. start posts the periodic tasks on the monitor's and
 * watchdog's handlers and stop removes them, while attach hooks a newly created player into the
 * monitor's FormatLogger.
 */
package app.watchdog;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import app.host.OwnerRef;
import app.media.scan.PlayerController;
import app.media.scan.StreamRequest;
import app.playback.callbacks.ServiceCallback;

import com.cytavia.oxiplayfull.service.PlaybackService;

public final class PlaybackComponents {

    public Boolean enabled;

    public final PlayerController player;

    public final String version;

    public final ServiceCallback reporter;

    public final Context appContext;

    public final EventLog eventLog;

    public final PlaybackMonitor monitor;

    public final FreezeWatchdog freezeWatchdog;

    public PlaybackComponents(PlaybackService service, PlayerController player, String version,
            ServiceCallback reporter) {
        super();
        this.player = player;
        this.version = version;
        this.reporter = reporter;
        Context app = service.getApplicationContext();
        this.appContext = app;
        this.eventLog = EventLog.get(app);
        // Kind 1 formats each Measurement with detailedSummary and sends it to the reporter as a
        // PLAYBACK_METRICS event.
        this.monitor = new PlaybackMonitor(app, player, this.eventLog, new ReportCallback(this, 1));
        // Kind 0 supplies the controller's current player object and kind 1 whether the current
        // request is radio, both read each time the watchdog asks.
        this.freezeWatchdog = new FreezeWatchdog(new StateProvider(this, 0), new StateProvider(this, 1), new OwnerRef(this));
    }

    /** Starts the periodic work on the main looper: the 30-s sampler and the 1-s freeze check. */
    public void start() {
        monitor.mainHandler.postDelayed(monitor.sampleTask, 30_000L);
        freezeWatchdog.mainHandler.postDelayed(freezeWatchdog.checkTask, 1_000L);
    }

    /** Stops both periodic tasks. The event log stays: it is one per process. */
    public void stop() {
        // removeCallbacks drops every pending post of that Runnable, so stop also clears tasks
        // posted more than once.
        monitor.mainHandler.removeCallbacks(monitor.sampleTask);
        freezeWatchdog.mainHandler.removeCallbacks(freezeWatchdog.checkTask);
    }

    /** A new player: FormatLogger listens to its analytics and times its first picture. */
    public void attach(ExoPlayer exoPlayer) {
        FormatLogger formatLogger = monitor.formatLogger;
        exoPlayer.addAnalyticsListener(formatLogger);
        formatLogger.startTimeMs = SystemClock.elapsedRealtime();
        formatLogger.pendingFirstFrame = true;
        StreamRequest request = player.request;
        // Label is the request's protocol and mode joined by "/", or empty when no request is set.
        formatLogger.label = request != null ? request.protocol + "/" + request.mode : "";
    }

}
