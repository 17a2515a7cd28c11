/*
 * Tests chain setup calls (grantRuntimePermissions, manual or panel, usbStick) that write
 * preferences or shadow state, then call launchMain. After that, every step (open, click, press,
 * run) ends in drain, which turns the intents the app sent into a PlaybackService destroyed,
 * created or started and into the app's next activity opened. The one service controller in
 * `service` is shared by createService, drain and after, and is null whenever no instance runs.
 * The constructor resets process-wide statics left by earlier tests, and after() closes what this
 * test opened and unstacks crash handlers.
 */
package com.cytavia.oxiplayfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.media.scan.PlayerState;
import app.watchdog.EventLog;

import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;
import com.cytavia.oxiplayfull.service.PlaybackService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StorageVolumeBuilder;

import panel.api.PanelApiClient;
import stubs.PanelServer;

/**
 * Does the host's part of Android for the app under Robolectric: opens the activities the app
 * starts, creates, starts, binds and destroys PlaybackService as the system would, and lets time
 * pass (the main looper's clock, with short real pauses for the player's loader threads).
 * A @Rule: Robolectric keeps one JVM (and the app's statics) for many tests, so each test gets what
 * a new process has, and when it ends, its screens, service (with its player) and stand-ins stop.
 */
public final class AppHost extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity opened last; press, dialog and screenText act on it.
     */
    public Activity activity;
    /**
     * Null whenever no instance runs; playbackService then returns null.
     */
    public ServiceController<PlaybackService> service;
    /**
     * Every activity opened, closed in reverse order when the test ends.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<PanelServer> standIns = new ArrayList<>();
    /**
     * Increases with each start command, as the system's start ids do.
     */
    private int startId;

    public AppHost() {
        // The process-wide statics as a new process has them: the log of an earlier test's app is
        // bound to that app's files, the panel client to its context (and its calls still run).
        if (EventLog.instance != null && EventLog.instance.context != app) endLog();
        PanelApiClient.api = null;
        PanelApiClient.baseUrl = "";
        PanelApiClient.appContext = null;
        // Calls an earlier test queued or started are cancelled and pooled connections dropped, so
        // none carry over into this test.
        PanelApiClient.client.dispatcher().cancelAll();
        PanelApiClient.client.connectionPool().evictAll();
        // Device state that Robolectric keeps from test to test.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Clears decoders added through ShadowMediaCodec, such as FreezeWatchdogTest's.
        ShadowMediaCodec.clearCodecs();
    }

    /** The test's end: what it started stops, as when the process ends. */
    @Override
    protected void after() {
        // Closed newest first, so a screen that started another is closed after it.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        if (service != null) service.destroy();
        service = null;
        standIns.forEach(PanelServer::close);
        endLog();
        // The next test's app chains its crash handlers onto the JVM's default, not onto these.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Walks down the chain through prior or defaultHandler until it reaches a handler that is
        // neither crash class, then installs that one, removing every app handler a test stacked.
        while (handler instanceof app.crash.CrashHandler || handler instanceof app.crash.CrashLogHandler) {
            handler = handler instanceof app.crash.CrashLogHandler ? ((app.crash.CrashLogHandler) handler).prior
                    : ((app.crash.CrashHandler) handler).defaultHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void endLog() {
        // shutdownNow stops the log's scheduler, so its pending tasks no longer run.
        if (EventLog.instance != null) EventLog.instance.scheduler.shutdownNow();
        EventLog.instance = null;
    }

    /** The user granted the app's runtime permissions when it asked. */
    public AppHost grantRuntimePermissions() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_EXTERNAL_STORAGE");
        return this;
    }

    /** An installer stored MANUAL mode before: the stream's URL and kind ("tv" or "radio"). */
    public AppHost manual(String url, String kind) {
        // commit writes synchronously, so the values are stored before launch reads them.
        app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "manual")
                .putString("manual_url", url).putString("manual_stream_mode", kind).commit();
        return this;
    }

    /** The panel's API address stored before (the base_url_override setting). */
    public AppHost endpoint(String apiUrl) {
        app.getSharedPreferences("oxiplayfull_api_endpoint", 0).edit().putString("base_url_override", apiUrl).commit();
        return this;
    }

    /** An installer stored PANEL mode before, with the panel's API address. */
    public AppHost panel(String apiUrl) {
        app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "panel").commit();
        return endpoint(apiUrl);
    }

    /** The folder is mounted as a removable volume, the way Android shows a USB stick. */
    public AppHost usbStick(File folder) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb", folder, "USB",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        return this;
    }

    /** The README's start: the launcher icon, on a first run the wizard's visible button on each step, the main screen. */
    public com.cytavia.oxiplayfull.ui.MainActivity launchMain() {
        launch();
        // Each wizard step is passed by clicking next if it is visible, otherwise skip; click
        // drains, which opens the following activity, until the current activity is no longer a
        // wizard that is still running.
        while (activity instanceof PermissionWizardActivity && !activity.isFinishing()) {
            PermissionWizardActivity wizard = (PermissionWizardActivity) activity;
            click(wizard.nextButton.getVisibility() == View.VISIBLE ? wizard.nextButton : wizard.skipButton);
        }
        return (com.cytavia.oxiplayfull.ui.MainActivity) activity;
    }

    /** Taps the launcher icon: the app's MAIN/LAUNCHER activity opens, then whatever it hands on to. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // An explicit component is needed because open finds the class through getComponent.
        intent.setComponent(new ComponentName(app, com.cytavia.oxiplayfull.bootstrap.SplashActivity.class));
        return open(intent);
    }

    /** Opens an activity by explicit intent, as the system would, then follows the ones it starts. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // MainActivity binds the service, so the service is created and made bindable before
            // the activity's setup runs.
            if (type.getSimpleName().equals("MainActivity")) {
                createService();
            }
            // setup runs the activity through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            activity = controller.get();
            // Follows the activities this one started, and any service requests it made.
            drain();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets ms of app time pass, handing on started activities and services as they come. */
    public void run(long ms) {
        // Each 50 ms of looper time costs 10 ms of real time, so the player's loader threads on
        // their own clocks can make progress; e.g. run(1000) is 20 steps and about 200 ms real.
        for (long done = 0; done < ms; done += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drain();
        }
    }

    /** Runs until the condition holds or ms of app time have passed; returns whether it holds. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each 100 ms run, so one already true costs nothing;
        // runUntil(10000) makes at most 100 runs.
        for (long done = 0; done < ms && !condition.getAsBoolean(); done += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** Runs until the service's engine plays (a lasting state under SoundCard) or ms pass. */
    public boolean plays(long ms) {
        return runUntil(ms, () -> playbackService() != null && playbackService().getEngine().state == PlayerState.PLAYING);
    }

    /** A click by the user on the view. */
    public void click(View view) {
        view.performClick();
        drain();
        run(100);
    }

    /** A key press on the remote, dispatched to the current activity. */
    public void press(int keyCode) {
        // Down and up are both dispatched, as a real key press on the remote sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        drain();
        run(100);
    }

    public PlaybackService playbackService() {
        return service == null ? null : service.get();
    }

    /** The dialog fragment the current screen shows under the tag, or null. */
    @SuppressWarnings("unchecked")
    public <T extends DialogFragment> T dialog(String tag) {
        // Casts to FragmentActivity, so it throws if the current activity is not one; a dismissed
        // dialog gives null here.
        return (T) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A view of the dialog shown under the tag. */
    public <T extends View> T dialogView(String tag, int id) {
        // Throws if no dialog has the tag, since dialog(tag) is then null.
        return dialog(tag).requireDialog().findViewById(id);
    }

    /** The app's events queued for the panel, as JSON. */
    public String events() {
        return app.getSharedPreferences("oxiplayfull_events", 0).getString("queue_json", "");
    }

    /** The texts the current screen shows, one per line. */
    public String screenText() {
        return text(activity.getWindow().getDecorView());
    }

    /** The texts the dialog shows, one per line. */
    public static String textOf(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    private static String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so GONE buttons add no
        // text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only non-empty TextViews add a line; buttons are TextViews, so their labels count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * The panel stand-in on 127.0.0.1, serving the media folder (if any) under /media/, with the
     * config keys given as key, value, ...; it closes when the test ends.
     */
    public PanelServer standIn(File media, String... config) throws IOException {
        Properties properties = new Properties();
        if (media != null) properties.setProperty("media.dir", media.getPath());
        // Config is read in pairs; an odd count throws on the last key.
        for (int i = 0; i < config.length; i += 2) properties.setProperty(config[i], config[i + 1]);
        PanelServer server = PanelServer.start(0, properties);
        // Kept so after() closes it when the test ends.
        standIns.add(server);
        return server;
    }

    /** Writes a 440 Hz tone as a 16 kHz mono 16-bit WAV. */
    public static File wav(File file, int seconds) throws IOException {
        int rate = 16000, samples = rate * seconds;
        // A 44-byte RIFF header, then 2 bytes per sample; e.g. 20 s is 320_000 samples, 640_000
        // data bytes and a RIFF size of 36 + 640_000.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // PCM format 1, one channel, byte rate rate*2 and block align 2, as mono 16-bit needs.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** Hands on what the app asked of the system since the last step. */
    private void drain() {
        // Stops are handled first: a stop of PlaybackService destroys the running instance, so a
        // start in the same drain creates a new one.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null && isPlaybackService(stopped)) {
                service.destroy();
                service = null;
            }
        }
        // Robolectric lists a bind as a start too; the app always starts the service right before it
        // binds it, so one step's requests make one start command.
        Intent start = null;
        // Every started service is consumed but only the last PlaybackService start is kept, and
        // other services are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (isPlaybackService(started)) start = started;
        }
        if (start != null) {
            createService();
            // The start command gets flags 0 and the next start id.
            service.withIntent(start).startCommand(0, ++startId);
        }
        // At most one started activity is followed per drain, and only one in the app's own
        // package; open drains again, so a chain of activities is followed recursively, while
        // implicit intents such as Wi-Fi settings are left alone.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            open(next);
        }
    }

    private boolean isPlaybackService(Intent intent) {
        // An intent with no component is never counted as the service.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(PlaybackService.class.getName());
    }

    /**
     * The service is created (and bindable) before the screen that starts and binds it; after a
     * stop, a new instance takes the next bind, as on Android. Returns the running service.
     */
    public PlaybackService createService() {
        // A new instance only when none runs, so after a stop the next bind reaches a fresh one.
        if (service == null) {
            service = Robolectric.buildService(PlaybackService.class).create();
            // bindService calls for PlaybackService get this instance's binder, which onBind
            // returned for an empty intent.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlaybackService.class), service.get().onBind(new Intent()));
        }
        return service.get();
    }
}
