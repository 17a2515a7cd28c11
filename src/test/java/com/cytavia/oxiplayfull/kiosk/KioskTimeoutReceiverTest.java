/*
 * Tests KioskTimeoutReceiver as the end of an installer window. It opens the window in
 * InstallerModeRepository and schedules its end with InstallerModeScheduler. A broadcast with any
 * other action must leave the window and start nothing. Firing the scheduled alarm must clear the
 * window, so getUntilMs reads 0, and start SplashActivity in a fresh task.
 */
package com.cytavia.oxiplayfull.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.bootstrap.SplashActivity;
import com.cytavia.oxiplayfull.data.repository.InstallerModeRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The installer window's end alarm: it ends the window and brings the kiosk back through Splash. */
@RunWith(RobolectricTestRunner.class)
public class KioskTimeoutReceiverTest {
    @Rule public final AppHost host = new AppHost();
    private final Application app = host.app;

    @Test
    public void alarmEndsWindowAndRelaunchesSplash() throws Exception {
        InstallerModeRepository window = new InstallerModeRepository(app);
        // The window ends 600000 ms (10 minutes) after the current wall-clock time.
        long until = System.currentTimeMillis() + 600_000;
        window.startWindow(until);
        new InstallerModeScheduler().schedule(app, until);

        // Another action reaching the receiver changes nothing.
        app.sendBroadcast(new Intent("other").setClass(app, KioskTimeoutReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(until, window.getUntilMs());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Sends the PendingIntent of the alarm that the scheduler registered, as if the alarm had
        // fired.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, window.getUntilMs());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The mask keeps only these two flags, so other flags on the intent don't matter, but both
        // of these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
