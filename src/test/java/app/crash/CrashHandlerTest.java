/*
 * A Robolectric test of the crash path. A crash should be recorded in the crash preferences,
 * should schedule an alarm that restarts PlaybackService as a foreground service, and should be
 * passed on to the next handler. The lambda given as the third constructor argument acts as that
 * next handler and captures the throwable it receives.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;

import com.cytavia.oxiplayfull.App;
import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.service.PlaybackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    public void aCrashIsRecordedAndTheServiceIsStartedAgain() {
        App app = (App) host.app;
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        Throwable[] passedOn = new Throwable[1];
        CrashHandler handler = new CrashHandler(new AppStorage(app), app, (t, e) -> passedOn[0] = e);
        IllegalStateException crash = new IllegalStateException("sin decodificador");
        // This time is taken before the crash, so both the recorded time and the alarm's trigger
        // time can be bounded from below.
        long before = System.currentTimeMillis();
        handler.uncaughtException(Thread.currentThread(), crash);

        SharedPreferences record = app.getSharedPreferences("oxiplayfull_crash", 0);
        // The detail is the exception's simple class name, a colon, a space and the message.
        assertEquals("IllegalStateException: sin decodificador", record.getString("detail", null));
        assertEquals("uncaught_exception", record.getString("reason", null));
        assertTrue(record.getBoolean("pending", false));
        assertTrue(record.getLong("at_ms", 0) >= before);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 1500);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isForegroundService());
        assertEquals(PlaybackService.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        assertSame(crash, passedOn[0]);
    }
}
