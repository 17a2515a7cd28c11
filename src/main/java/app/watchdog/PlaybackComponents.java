package app.watchdog;

import android.content.Context;

import app.host.ActivityHost;
import app.media.scan.PlayerController;
import app.playback.callbacks.ServiceCallback;

import com.cytavia.oxiplayfull.service.PlaybackService;

public final class PlaybackComponents {

    public Boolean enabled;

    public final PlayerController player;

    public final String version;

    public final ServiceCallback reporter;

    public final Context appContext;

    public final EventLog preferences;

    public final PlaybackMonitor monitor;

    public final FreezeWatchdog measurements;

    public PlaybackComponents(PlaybackService service, PlayerController player, String version,
            ServiceCallback reporter) {
        super();
        this.player = player;
        this.version = version;
        this.reporter = reporter;
        Context app = service.getApplicationContext();
        this.appContext = app;
        // The event log comes from the application context, so all components share one instance.
        this.preferences = EventLog.ordering.getOrCreate(app);
        // Kind 1 callback: each measurement the monitor passes is reported as a detailed metrics
        // line.
        this.monitor = new PlaybackMonitor(app, player, this.preferences, new ReportCallback(this, 1));
        // The watchdog reads the player through kind 0 and the radio flag through kind 1.
        this.measurements = new FreezeWatchdog(new StateProvider(this, 0), new StateProvider(this, 1), new ActivityHost(this));
    }

}
