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

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.PanelServer;

/** The root (older) main screen opened by explicit intent, and its exit PIN. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost().grantRuntimePermissions();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    private PanelServer panel;

    @After
    public void close() {
        if (panel != null) panel.close();
    }

    @Test
    public void endsInstallerWindowBindsServiceShowsStatusAndEnterOpensPermissionCenter() throws Exception {
        writeWav(tmp.newFile("tone.wav"));
        Properties config = new Properties();
        config.setProperty("media.dir", tmp.getRoot().getPath());
        panel = PanelServer.start(0, config);
        String url = panel.baseUrl() + "/media/tone.wav";
        host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "manual")
                .putString("manual_url", url).putString("manual_stream_mode", "tv").commit();
        long until = System.currentTimeMillis() + 300_000;
        new InstallerModeRepository(host.app).startWindow(until);
        new InstallerModeScheduler().schedule(host.app, until);

        MainActivity screen = (MainActivity) host.open(new Intent(host.app, MainActivity.class));
        assertEquals(0, new InstallerModeRepository(host.app).getUntilMs());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(screen).isLockTask());
        assertTrue(screen.bound);
        assertTrue(host.playbackService().listeners.contains(screen.playbackListener));
        // The service's pushes reach the screen: the stream plays on the TV zone, its URL as title.
        assertTrue(host.runUntil(15_000, () -> url.contentEquals(screen.titleText.getText())));
        assertEquals(View.VISIBLE, screen.overlayView.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zoneOnePreviewContainer).getVisibility());
        assertSame(host.playbackService().getEngine().player,
                ((PlayerView) screen.findViewById(R.id.programmingPlayerLayer)).getPlayer());

        host.press(KeyEvent.KEYCODE_ENTER);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("permission_center_dialog")
                instanceof PermissionCenterDialogFragment);
    }

    @Test
    public void thirdBackPressOpensPinAndDefaultPinOpensInstallerWindow() throws Exception {
        MainActivity screen = (MainActivity) host.open(new Intent(host.app, MainActivity.class));
        host.press(KeyEvent.KEYCODE_BACK);
        host.press(KeyEvent.KEYCODE_BACK);
        assertNull(pinDialog(screen));
        host.press(KeyEvent.KEYCODE_BACK);
        PinDialogFragment pin = pinDialog(screen);

        long before = System.currentTimeMillis();
        enter(pin, AppConstants.DEFAULT_EXIT_PIN);
        long until = new InstallerModeRepository(host.app).getUntilMs();
        assertTrue(until >= before + 600_000 && until <= System.currentTimeMillis() + 600_000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(until, alarm.triggerAtTime);
        assertEquals(KioskTimeoutReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(screen).isLockTask());
        assertFalse(pin.isAdded());
        // Back on the screen, the kiosk stays released while the window runs.
        screen.onWindowFocusChanged(true);
        assertFalse(shadowOf(screen).isLockTask());
    }

    @Test
    public void fiveWrongPinsLockTheKeypad() throws Exception {
        MainActivity screen = (MainActivity) host.open(new Intent(host.app, MainActivity.class));
        for (int i = 0; i < 3; i++) host.press(KeyEvent.KEYCODE_BACK);
        PinDialogFragment pin = pinDialog(screen);
        TextView status = pin.requireView().findViewById(R.id.txt_pin_status);
        for (int i = 0; i < 4; i++) enter(pin, "123456");
        assertEquals("PIN incorrecto - intentos restantes: 1", status.getText().toString());
        enter(pin, "123456");
        assertTrue(status.getText().toString().startsWith("Bloqueado. Espera 1"));
        assertFalse(pin.requireView().findViewById(R.id.key_2).isEnabled());
        assertEquals(0, new InstallerModeRepository(host.app).getUntilMs());
    }

    @Test
    public void exitRulesFourSecondBackWindowAndTwoMinuteLock() {
        KioskUnlockUseCase unlock = new KioskUnlockUseCase(new KioskSecurityRepository(host.app));
        unlock.registerBackPress(1_000);
        unlock.registerBackPress(2_000);
        assertFalse(unlock.registerBackPress(5_001));
        assertFalse(unlock.registerBackPress(6_000));
        assertTrue(unlock.registerBackPress(9_001));

        for (int i = 0; i < 5; i++) unlock.validatePin("000000", 10_000);
        assertEquals(120_000, unlock.validatePin(AppConstants.DEFAULT_EXIT_PIN, 10_000).cooldownMs);
        assertFalse(unlock.validatePin(AppConstants.DEFAULT_EXIT_PIN, 129_999).success);
        assertTrue(unlock.validatePin(AppConstants.DEFAULT_EXIT_PIN, 130_000).success);
    }

    private PinDialogFragment pinDialog(MainActivity screen) {
        return (PinDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("pin_dialog");
    }

    private void enter(PinDialogFragment pin, String digits) {
        View keypad = pin.requireView();
        for (char c : digits.toCharArray()) {
            host.click(keypad.findViewById(host.app.getResources().getIdentifier("key_" + c, "id", host.app.getPackageName())));
        }
        host.click(keypad.findViewById(R.id.key_confirm));
    }

    /** 20 s of a 440 Hz tone, 16 kHz mono 16-bit PCM. */
    static void writeWav(File file) throws Exception {
        int rate = 16_000, samples = rate * 20;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
    }
}
