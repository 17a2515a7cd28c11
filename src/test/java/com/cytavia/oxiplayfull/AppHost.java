package com.cytavia.oxiplayfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cytavia.oxiplayfull.service.PlaybackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part of Android for the app under Robolectric: opens the activities the app
 * starts, creates, starts, binds and destroys PlaybackService as the system would, and lets time
 * pass (the main looper's clock, with short real pauses for the player's loader threads).
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    public ServiceController<PlaybackService> service;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private int startId;

    static {
        // The app's crash handlers end the process when no handler comes before them; under test
        // the JVM's own default stays first in the chain.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        }
    }

    /** The user granted the app's runtime permissions when it asked. */
    public AppHost grantRuntimePermissions() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_EXTERNAL_STORAGE");
        return this;
    }

    /** Taps the launcher icon: the app's MAIN/LAUNCHER activity opens, then whatever it hands on to. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        intent.setComponent(new ComponentName(app, com.cytavia.oxiplayfull.bootstrap.SplashActivity.class));
        return open(intent);
    }

    /** Opens an activity by explicit intent, as the system would, then follows the ones it starts. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (type.getSimpleName().equals("MainActivity")) {
                ensureService();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            activity = controller.get();
            drain();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets ms of app time pass, handing on started activities and services as they come. */
    public void run(long ms) {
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
        for (long done = 0; done < ms && !condition.getAsBoolean(); done += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** A click by the user on the view. */
    public void click(View view) {
        view.performClick();
        drain();
        run(100);
    }

    /** A key press on the remote, dispatched to the current activity. */
    public void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        drain();
        run(100);
    }

    public PlaybackService playbackService() {
        return service == null ? null : service.get();
    }

    /** The texts the current screen shows, one per line. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Hands on what the app asked of the system since the last step. */
    private void drain() {
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null && isPlaybackService(stopped)) {
                service.destroy();
                service = null;
            }
        }
        // Robolectric lists a bind as a start too; the app always starts the service right before it
        // binds it, so one step's requests make one start command.
        Intent start = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (isPlaybackService(started)) start = started;
        }
        if (start != null) {
            ensureService();
            service.withIntent(start).startCommand(0, ++startId);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            open(next);
        }
    }

    private boolean isPlaybackService(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(PlaybackService.class.getName());
    }

    /** The service is created (and bindable) before the screen that starts and binds it. */
    private void ensureService() {
        if (service != null) return;
        service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(new Intent()));
    }
}
