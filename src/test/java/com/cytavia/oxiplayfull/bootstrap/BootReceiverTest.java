/*
 * Sends system broadcasts to the app's manifest receiver and checks which activities it starts. On
 * a TV box with the wizard done, BOOT_COMPLETED followed by MY_PACKAGE_REPLACED stops
 * PlaybackService and starts SplashActivity once, which then leads to MainActivity. The second
 * test checks the last_boot_launch_at mark: a locked boot writes none, and a mark older than 15 s
 * or later than the clock does not block a new launch.
 */
package com.cytavia.oxiplayfull.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();

    /** The system's broadcasts reach the manifest receiver; returns the activities it started. */
    private List<Intent> broadcast(String... actions) {
        for (String action : actions) host.app.sendBroadcast(new Intent(action));
        // Delivery happens on the main looper, so it is drained before the started activities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Takes Robolectric's queue of started activities in order until it is empty.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) started.add(i);
        return started;
    }

    @Test
    public void twoBootBroadcastsStopTheServiceAndOpenSplashOnceThenTheMainScreen() {
        // Marks the setup wizard as done, so Splash leads to the main screen.
        host.app.getSharedPreferences("oxi_setup", 0).edit().putBoolean("wizard_done", true).commit();
        shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.leanback", true); // a TV box
        // The second broadcast comes right after the first launch, so only one start is expected.
        List<Intent> started = broadcast(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(1, started.size());
        assertEquals(SplashActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(PlaybackService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

        host.open(started.get(0));
        host.run(500);
        assertTrue(host.activity instanceof MainActivity);
    }

    @Test
    public void lockedBootLeavesNoMarkAndAMarkOlderThan15sOrAheadOfTheClockDoesNotHold() {
        // LOCKED_BOOT_COMPLETED launches without writing a mark, so the BOOT_COMPLETED right after
        // it launches again: two starts.
        assertEquals(2, broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED).size());
        host.app.getSharedPreferences("oxiplayfull_boot", 0).edit()
                .putLong("last_boot_launch_at", System.currentTimeMillis() - 15_001).commit();
        // A mark 15 001 ms old is one millisecond past the 15 s limit, so USER_UNLOCKED launches
        // again.
        assertEquals(1, broadcast(Intent.ACTION_USER_UNLOCKED).size());
        // A box whose clock boots behind the recorded launch still starts.
        host.app.getSharedPreferences("oxiplayfull_boot", 0).edit()
                .putLong("last_boot_launch_at", System.currentTimeMillis() + 3_600_000).commit();
        // A mark one hour ahead of the clock is treated as stale, not as a recent launch.
        assertEquals(1, broadcast(Intent.ACTION_BOOT_COMPLETED).size());
    }
}
