/*
 * Drives MainActivity through AppHost. Opening the screen ends any installer window and cancels
 * its alarm, enters lock task, binds PlaybackService and mirrors what plays, and ENTER opens the
 * permission center. Three BACK presses open the PIN keypad: the default PIN starts a ten-minute
 * installer window with a KioskTimeoutReceiver alarm and releases lock task, while five wrong PINs
 * lock the keypad. The last test feeds KioskUnlockUseCase explicit times to check its back-press
 * window and lock duration without a screen.
 */
package com.cytavia.oxiplayfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.cytavia.oxiplayfull.app.AppConstants;
import com.cytavia.oxiplayfull.data.repository.InstallerModeRepository;
import com.cytavia.oxiplayfull.data.repository.KioskSecurityRepository;
import com.cytavia.oxiplayfull.domain.usecase.KioskUnlockUseCase;
import com.cytavia.oxiplayfull.kiosk.InstallerModeScheduler;
import com.cytavia.oxiplayfull.kiosk.KioskTimeoutReceiver;
import com.cytavia.oxiplayfull.ui.dialog.PermissionCenterDialogFragment;
import com.cytavia.oxiplayfull.ui.dialog.PinDialogFragment;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The root (older) main screen opened by explicit intent, and its exit PIN. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Robolectric's record of the alarms the app sets, read to check scheduling and cancelling.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));

    @Test
    @Config(shadows = SoundCard.class)
    public void endsInstallerWindowBindsServiceShowsStatusAndEnterOpensPermissionCenter() throws Exception {
        AppHost.wav(tmp.newFile("tone.wav"), 20);
        String url = host.standIn(tmp.getRoot()).baseUrl() + "/media/tone.wav";
        // Stores a manual setup that plays this URL in the tv zone mode.
        host.manual(url, "tv");
        // A five-minute (300 000 ms) installer window with its expiry alarm, set before the screen
        // opens.
        long until = System.currentTimeMillis() + 300_000;
        new InstallerModeRepository(host.app).startWindow(until);
        new InstallerModeScheduler().schedule(host.app, until);

        MainActivity screen = (MainActivity) host.open(new Intent(host.app, MainActivity.class));
        // Opening the screen ends the window: its stored end drops to 0 and no alarm remains.
        assertEquals(0, new InstallerModeRepository(host.app).getUntilMs());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(screen).isLockTask());
        assertTrue(screen.bound);
        // The screen's listener appears in the service's list, showing the binding reached the
        // service.
        assertTrue(host.playbackService().listeners.contains(screen.playbackListener));
        // The service's pushes reach the screen: the stream plays on the TV zone, its URL as title.
        assertTrue(host.runUntil(15_000, () -> url.contentEquals(screen.titleText.getText())));
        // Once the title shows the URL, the overlay and the zone-one preview are visible.
        assertEquals(View.VISIBLE, screen.overlayView.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zoneOnePreviewContainer).getVisibility());
        // The on-screen player view holds the service engine's own player instance, not a separate
        // one.
        assertSame(host.playbackService().getEngine().player,
                ((PlayerView) screen.findViewById(R.id.programmingPlayerLayer)).getPlayer());

        host.press(KeyEvent.KEYCODE_ENTER);
        // The dialog is looked up by its fragment tag.
        assertTrue(host.dialog("permission_center_dialog") instanceof PermissionCenterDialogFragment);
    }

    @Test
    public void thirdBackPressOpensPinAndDefaultPinOpensInstallerWindow() throws Exception {
        MainActivity screen = (MainActivity) host.open(new Intent(host.app, MainActivity.class));
        // Two BACK presses are not enough; the third opens the keypad.
        host.press(KeyEvent.KEYCODE_BACK);
        host.press(KeyEvent.KEYCODE_BACK);
        assertNull(host.dialog("pin_dialog"));
        host.press(KeyEvent.KEYCODE_BACK);
        PinDialogFragment pin = host.dialog("pin_dialog");

        // Clock reads bracket the PIN entry, so the window end must lie between before and after
        // plus 600 000 ms (ten minutes), with no fixed clock needed.
        long before = System.currentTimeMillis();
        enter(pin, AppConstants.DEFAULT_EXIT_PIN);
        long until = new InstallerModeRepository(host.app).getUntilMs();
        assertTrue(until >= before + 600_000 && until <= System.currentTimeMillis() + 600_000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires exactly at the window's end and targets KioskTimeoutReceiver.
        assertEquals(until, alarm.triggerAtTime);
        assertEquals(KioskTimeoutReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(screen).isLockTask());
        assertFalse(pin.isAdded());
        // Back on the screen, the kiosk stays released while the window runs.
        screen.onWindowFocusChanged(true);
        // Focus returning does not restore lock task while the window runs.
        assertFalse(shadowOf(screen).isLockTask());
    }

    @Test
    public void fiveWrongPinsLockTheKeypad() throws Exception {
        host.open(new Intent(host.app, MainActivity.class));
        // Three BACK presses open the PIN dialog, as in the test above.
        for (int i = 0; i < 3; i++) host.press(KeyEvent.KEYCODE_BACK);
        PinDialogFragment pin = host.dialog("pin_dialog");
        TextView status = pin.requireView().findViewById(R.id.txt_pin_status);
        // Four wrong entries leave one of five attempts.
        for (int i = 0; i < 4; i++) enter(pin, "123456");
        assertEquals("PIN incorrecto - intentos restantes: 1", status.getText().toString());
        enter(pin, "123456");
        // The fifth wrong entry locks the keypad: the status starts with the wait message, digit
        // keys are disabled, and no installer window was started.
        assertTrue(status.getText().toString().startsWith("Bloqueado. Espera 1"));
        assertFalse(pin.requireView().findViewById(R.id.key_2).isEnabled());
        assertEquals(0, new InstallerModeRepository(host.app).getUntilMs());
    }

    @Test
    public void exitRulesFourSecondBackWindowAndTwoMinuteLock() {
        // Works on caller-given millisecond times, so no clock or screen is involved.
        KioskUnlockUseCase unlock = new KioskUnlockUseCase(new KioskSecurityRepository(host.app));
        // Presses at 1 000 and 2 000 count. 5 001 is 4 001 ms after the first press, one past the
        // limit, so it returns false and counting starts again from it. 6 000 is that run's second
        // press. 9 001 is exactly 4 000 ms after 5 001 and is its third press, so it returns true.
        unlock.registerBackPress(1_000);
        unlock.registerBackPress(2_000);
        assertFalse(unlock.registerBackPress(5_001));
        assertFalse(unlock.registerBackPress(6_000));
        assertTrue(unlock.registerBackPress(9_001));

        // Five wrong PINs at time 10 000 trigger the lock, and even the right PIN then reports
        // cooldownMs 120 000 (two minutes).
        for (int i = 0; i < 5; i++) unlock.validatePin("000000", 10_000);
        assertEquals(120_000, unlock.validatePin(AppConstants.DEFAULT_EXIT_PIN, 10_000).cooldownMs);
        // The lock lasts until 10 000 + 120 000 = 130 000: one millisecond earlier the right PIN
        // fails, and at 130 000 it succeeds.
        assertFalse(unlock.validatePin(AppConstants.DEFAULT_EXIT_PIN, 129_999).success);
        assertTrue(unlock.validatePin(AppConstants.DEFAULT_EXIT_PIN, 130_000).success);
    }

    /**
     * Clicks each digit's key by resolving the id name key_<digit> at run time, then confirm, as a
     * user would on the keypad.
     */
    private void enter(PinDialogFragment pin, String digits) {
        View keypad = pin.requireView();
        for (char c : digits.toCharArray()) {
            host.click(keypad.findViewById(host.app.getResources().getIdentifier("key_" + c, "id", host.app.getPackageName())));
        }
        host.click(keypad.findViewById(R.id.key_confirm));
    }
}
