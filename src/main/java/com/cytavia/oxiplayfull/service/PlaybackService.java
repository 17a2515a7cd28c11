/*
 * Runs playback as a sticky foreground service. onCreate builds the settings, device id, event
 * buffer, a single-thread panel executor, the PlayerController and the watchdog; each start
 * command then applies the stored mode. In MANUAL mode the stored URL plays at once. In PANEL mode
 * panelPoll is posted, and each checkPanel round runs on panelExecutor and reschedules itself on
 * the panel's normal or error cadence. Status goes from cachedState to every StatusListener
 * through dispatchState, and new players reach the watchdog and the screen through notifyPlayer.
 */
package com.cytavia.oxiplayfull.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.exoplayer.ExoPlayer;

import app.config.DeviceIdentity;
import app.config.StreamMode;
import app.config.TechSettings;
import app.launch.PlayerAttacher;
import app.media.scan.PlayerController;
import app.media.scan.PlayerSnapshot;
import app.media.scan.PlayerStateTask;
import app.media.scan.StreamRequest;
import app.media.scan.WatchdogTask;
import app.playback.callbacks.PlaybackBinder;
import app.remote.StatusListener;
import app.watchdog.PlaybackComponents;

import com.cytavia.oxiplayfull.api.PanelApi;
import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.DeviceConfig;
import com.cytavia.oxiplayfull.api.model.PollConfig;
import com.cytavia.oxiplayfull.api.model.TvboxCheckData;
import com.cytavia.oxiplayfull.app.AppConstants;
import com.cytavia.oxiplayfull.data.repository.DeviceSyncRepository;
import com.cytavia.oxiplayfull.diag.EventBuffer;
import com.cytavia.oxiplayfull.player.StreamResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import panel.api.PanelApiClient;

import retrofit2.Response;

/**
 * Foreground service that owns the playback engine. It plays the stored manual URL (MANUAL), or the
 * stream the panel hands out (PANEL, asked again on the panel's poll cadence), pushes every status
 * change to the bound screens, and keeps the playback watchdog running.
 */
public class PlaybackService extends Service {
    /**
     * Set true in onCreate and false in onDestroy; volatile, so other threads see the current
     * value without locking.
     */
    public static volatile boolean running;
    /**
     * True once a start command has run; checkPanel stops rescheduling as soon as it turns false.
     */
    public static volatile boolean active;

    /**
     * A fixed id, so repeated start commands replace the same foreground notification instead of
     * adding more.
     */
    private static final int NOTIFICATION_ID = 7101;
    private static final String CHANNEL_ID = "playback";

    /**
     * Copy-on-write, so dispatchState can loop over it while screens add or remove themselves from
     * other threads, without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();
    public volatile PlayerAttacher playerAttacher;
    public volatile boolean networkUp;
    /**
     * Stays empty until something is played. checkPanel compares against it to avoid restarting
     * the same stream, and on failure to decide whether to post a state task.
     */
    public volatile String streamUrl = "";
    public TechSettings techSettings;
    public String deviceId;
    public String appVersion;
    public PlaybackComponents watchdog;
    public volatile PlayerSnapshot cachedState;

    private PlayerController controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService panelExecutor;
    private EventBuffer events;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Zero until the first heartbeat succeeds, so the first panel round always sends one.
     */
    private long lastHeartbeatMs;
    /** The panel's last cadence; until it first answers, CHECK_SECONDS for both. */
    private long normalSeconds = AppConstants.CHECK_SECONDS;
    private long errorSeconds = AppConstants.CHECK_SECONDS;
    /**
     * Posted on the main handler but hands the network work to panelExecutor, so checkPanel never
     * blocks the main thread and rounds never overlap.
     */
    private final Runnable panelPoll = () -> panelExecutor.execute(this::checkPanel);

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        techSettings = new TechSettings(this);
        deviceId = new DeviceIdentity(this, 0).stableDeviceId();
        // getPackageInfo can throw NameNotFoundException; "?" keeps appVersion non-null for the
        // check and heartbeat calls.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "?";
        }
        events = new EventBuffer(this);
        panelExecutor = Executors.newSingleThreadExecutor();
        controller = new PlayerController(this, this);
        // Seeds the cache so dispatchState has something to send before the controller reports a
        // change.
        cachedState = controller.snapshot();
        // The watchdog reports (code, level, detail) but logEvent takes (level, code, detail), so
        // the lambda swaps the first two.
        watchdog = new PlaybackComponents(this, controller, appVersion, (code, level, detail) -> logEvent(level, code, detail));
        watchdog.start();
        // Runs last, after controller exists, because onAvailable may post a WatchdogTask that
        // uses it.
        watchNetwork();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before any playback, so the service is in the foreground
        // right away.
        startInForeground();
        active = true;
        applyMode();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again with a null intent, which this code never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new PlaybackBinder wrapping this service.
        return new PlaybackBinder(this);
    }

    @Override
    public void onDestroy() {
        running = false;
        active = false;
        // Drops queued panelPoll posts and network dispatches, so no round or status push runs
        // after teardown.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a round in progress. A round that still finishes cannot
        // reschedule, because active is already false.
        panelExecutor.shutdownNow();
        // Null when registration failed in watchNetwork, so there is nothing to unregister.
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        watchdog.stop();
        // The engine's own queue too (retries, probes, the nightly rebuild), so nothing plays again.
        controller.handler.removeCallbacksAndMessages(null);
        controller.releasePlayer();
        controller.executor.shutdownNow();
        super.onDestroy();
    }

    public PlayerController getEngine() {
        return controller;
    }

    /** Pushes the cached status to every bound screen. */
    public void dispatchState(boolean force) {
        // Read once into a local so every listener gets the same snapshot, even if the cache is
        // replaced during the loop; a null cache sends nothing.
        PlayerSnapshot state = cachedState;
        if (state == null) return;
        for (StatusListener listener : listeners) {
            listener.postStatus(state, networkUp, streamUrl);
        }
    }

    /** A new player (or null after a release) goes to the bound screen and to the watchdog. */
    public void notifyPlayer(ExoPlayer player) {
        if (player != null && watchdog != null) {
            watchdog.attach(player);
        }
        // Read once into a local because the volatile field may change on another thread between
        // the null check and the call.
        PlayerAttacher handler = playerAttacher;
        if (handler != null) {
            handler.attachPlayer(player);
        }
    }

    /** Events go to the panel's queue, sent on the next panel poll. */
    public void logEvent(String level, String code, String detail) {
        // Also logged to logcat at info level, whatever the event's own level.
        android.util.Log.i("PlaybackService", level + " " + code + " " + detail);
        events.push(level, code, detail, null);
    }

    public String getModeLabel() {
        // Any StreamMode other than PANEL or MANUAL falls to the default label.
        switch (techSettings.getSetupMode()) {
            case PANEL:
                return "Panel";
            case MANUAL:
                // Only the stored value "radio" shows as Radio; anything else, including the
                // default "tv", shows as TV.
                return "Manual · " + ("radio".equals(manualStreamMode()) ? "Radio" : "TV");
            default:
                return "Sin configurar";
        }
    }

    public String getNetworkType() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return "sin red";
            // Transports are checked in a fixed order, so a network that reports both Ethernet and
            // Wi-Fi shows as Ethernet.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Datos móviles";
            return "Otra";
        } catch (Exception e) {
            return "sin red";
        }
    }

    /** Plays a URL the installer typed in; the caller has already stored it and MANUAL mode. */
    public void setManualUrl(String url, String mode) {
        // Cancels any queued panel round before the manual stream starts.
        mainHandler.removeCallbacks(panelPoll);
        // Passes force true, unlike applyMode and checkPanel, which pass false.
        play(url, null, mode, true);
    }

    /**
     * Starts what the stored mode asks for (on every start command): the manual URL, the panel's
     * stream, or nothing. An unchanged stream that is already playing is left alone.
     */
    private void applyMode() {
        // Clears a queued round first, so repeated start commands never leave two panel loops
        // posted.
        mainHandler.removeCallbacks(panelPoll);
        StreamMode mode = techSettings.getSetupMode();
        if (mode == StreamMode.MANUAL) {
            String url = techSettings.getManualUrl();
            // An empty stored URL plays nothing and leaves the current stream as it is.
            if (!url.isEmpty()) {
                play(url, null, manualStreamMode(), false);
            }
        } else if (mode == StreamMode.PANEL) {
            // The first round runs as soon as the main loop reaches it; checkPanel posts each
            // later round itself.
            mainHandler.post(panelPoll);
        }
    }

    /** The protocol is the one StreamResolver settles on from the URL and the panel's hint. */
    private void play(String url, String protocolHint, String mode, boolean force) {
        // streamUrl is set before the request starts, so a panel round running meanwhile sees the
        // new URL and does not start it a second time.
        streamUrl = url;
        // Only resolvedProtocol is kept from the resolver's result; manual URLs pass a null hint.
        String protocol = StreamResolver.resolve(url, protocolHint, mode).resolvedProtocol;
        controller.playAsync(new StreamRequest(url, protocol, mode), force);
    }

    private String manualStreamMode() {
        // Falls back to "tv" when the key was never written.
        return techSettings.prefs.getString("manual_stream_mode", "tv");
    }

    /**
     * One panel round, off the main thread: tvbox/check for the stream, a heartbeat when due, and the
     * queued events. A changed URL switches the stream; the next round follows the panel's cadence.
     */
    private void checkPanel() {
        long nextSeconds;
        PanelApi api = PanelApiClient.INSTANCE.getApi(this);
        // A new repository is built every round around the client's api.
        DeviceSyncRepository sync = new DeviceSyncRepository(api);
        try {
            Response<ApiEnvelope<TvboxCheckData>> response = sync.checkTvbox(deviceId, Build.MODEL, "tvbox", appVersion,
                    "android", Build.MODEL, Build.BRAND, Build.MANUFACTURER, Build.VERSION.SDK_INT);
            ApiEnvelope<TvboxCheckData> body = response.body();
            // An HTTP error, an empty body, missing data or a missing config all count as failure.
            // Each one lands in the catch, with the status code in the message.
            DeviceConfig config = response.isSuccessful() && body != null && body.getData() != null
                    ? body.getData().getConfig() : null;
            if (config == null) throw new IllegalStateException("panel answered " + response.code());
            PollConfig poll = config.getPoll();
            // Each cadence changes only when the panel sends it, so a partial poll block keeps the
            // other value. For example, normal 30 with no error value leaves errorSeconds
            // unchanged.
            if (poll != null && poll.getNormalSeconds() != null) normalSeconds = poll.getNormalSeconds();
            if (poll != null && poll.getErrorSeconds() != null) errorSeconds = poll.getErrorSeconds();
            nextSeconds = normalSeconds;
            String url = config.getUrl() == null ? "" : config.getUrl();
            // An empty URL, or the one already playing, leaves playback alone, so steady rounds
            // never restart the stream.
            if (!url.isEmpty() && !url.equals(streamUrl)) {
                // A missing mode is played as tv.
                play(url, config.getProtocol(), config.getMode() == null ? "tv" : config.getMode(), false);
            }
        } catch (Exception e) {
            // Any failure, including exceptions thrown by the call itself, waits errorSeconds
            // before the next round.
            nextSeconds = errorSeconds;
            logEvent("warn", "PANEL_CHECK_FAILED", e.getClass().getSimpleName());
            // A PlayerStateTask goes to the controller's handler only when nothing has ever been
            // played; a stream that is already running keeps playing through panel outages.
            if (streamUrl.isEmpty()) {
                controller.handler.post(new PlayerStateTask(controller, true, 0));
            }
        }
        long now = System.currentTimeMillis();
        // Seconds are turned into milliseconds. For example, if HEARTBEAT_SECONDS were 60, a round
        // 45 s after the last heartbeat would skip it, and the next round at 90 s would send it.
        if (now - lastHeartbeatMs >= AppConstants.HEARTBEAT_SECONDS * 1000) {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("device_id", deviceId);
                fields.put("app_version", appVersion);
                // Sends the controller's state enum name in lower case.
                fields.put("state", controller.state.name().toLowerCase());
                fields.put("stream_url", streamUrl);
                sync.heartbeat(fields);
                // Updated only after heartbeat returns without throwing, so a failed send is tried
                // again on the next round.
                lastHeartbeatMs = now;
            } catch (Exception ignored) {
                // Tried again on the next round.
            }
        }
        // Queued events are flushed every round, whether or not the check succeeded.
        events.flush(api, deviceId);
        // Reschedules only while the service is active and still in PANEL mode; switching to
        // MANUAL or destroying the service ends the loop.
        if (active && techSettings.getSetupMode() == StreamMode.PANEL) {
            mainHandler.postDelayed(panelPoll, nextSeconds * 1000);
        }
    }

    /** Keeps networkUp current; a network that comes back nudges a stalled stream. */
    private void watchNetwork() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Captured before networkUp is set, so the posted lambda knows whether this
                // callback ended an outage.
                boolean wasDown = !networkUp;
                networkUp = true;
                mainHandler.post(() -> {
                    // Only a return from an outage nudges the stream; a new network that arrives
                    // while already up does not.
                    if (wasDown) new WatchdogTask(controller, "network_back", 2).run();
                    dispatchState(true);
                });
            }

            @Override
            public void onLost(Network network) {
                networkUp = false;
                // Callbacks arrive off the main thread, so both paths post the dispatch to
                // mainHandler.
                mainHandler.post(() -> dispatchState(true));
            }
        };
        // Seeded before registering, so the onAvailable that registration delivers for an existing
        // network finds networkUp already true and does not nudge the stream.
        networkUp = cm.getActiveNetwork() != null;
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            // networkUp then keeps its seeded value, and onDestroy skips the unregister.
            networkCallback = null;
        }
    }

    private void startInForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from Android O on; creating the same id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reproducción", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("OxiPlay")
                .setContentText("Transmisión en curso")
                .setOngoing(true)
                .build();
        // The media-playback foreground type is passed from Android Q on; earlier releases get 0.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
    }
}
