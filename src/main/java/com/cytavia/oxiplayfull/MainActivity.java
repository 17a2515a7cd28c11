/*
 * Full-screen kiosk activity for the player. onCreate sets up the installer-window and PIN use
 * cases, finds the preview and player views, sets the window flags and applies the lock, then
 * starts and binds PlaybackService. hideSystemBars and applyKiosk run again on each resume and
 * focus gain, so the lock returns after dialogs and after leaving the screen. Exit starts with
 * back presses fed to ExitGateController, continues through PinDialogFragment, which calls
 * validatePin here, and ends with a correct PIN opening a timed installer window; while that
 * window is open, applyKiosk does nothing. The settings, menu, center and enter keys open the
 * permission center dialog instead of reaching views.
 */
package com.cytavia.oxiplayfull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import panel.api.PanelApiClient;

import com.cytavia.oxiplayfull.service.PlaybackService;

import starter.ServiceStarter;

import com.cytavia.oxiplayfull.data.repository.InstallerModeRepository;
import com.cytavia.oxiplayfull.data.repository.KioskSecurityRepository;

import app.compat.CompatHelper;

import com.cytavia.oxiplayfull.domain.usecase.InstallerWindowUseCase;
import com.cytavia.oxiplayfull.domain.usecase.KioskUnlockUseCase;

import handlers.PlaybackConnection;
import handlers.PlaybackListener;

import com.cytavia.oxiplayfull.kiosk.InstallerModeScheduler;

import com.cytavia.oxiplayfull.kiosk.KioskController;
import com.cytavia.oxiplayfull.ui.controller.ExitGateController;

import com.cytavia.oxiplayfull.ui.controller.PlaybackUiCoordinator;

import com.cytavia.oxiplayfull.ui.dialog.PermissionCenterDialogFragment;

import com.cytavia.oxiplayfull.ui.dialog.PinDialogFragment;

import androidx.core.view.WindowCompat;

import com.cytavia.oxiplayfull.kiosk.KioskSessionManager;

/**
 * Activity principal del reproductor.
 */
public class MainActivity extends AppCompatActivity implements ExitGateController.Listener, PinDialogFragment.PinValidator {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final KioskSessionManager kioskSession = new KioskSessionManager(new KioskController());
    public final PlaybackListener playbackListener = new PlaybackListener(this);
    public final PlaybackConnection serviceConnection = new PlaybackConnection(this);

    /**
     * onDestroy dereferences playbackService whenever bound is true, so the two must change
     * together: bound may be true only while playbackService is non-null.
     */
    public PlaybackService playbackService;
    public boolean bound;

    public InstallerWindowUseCase installerWindow;
    public PlaybackUiCoordinator playerViews;
    public View overlayView;
    public TextView titleText;
    public KioskUnlockUseCase kioskUnlock;
    public InstallerModeScheduler installerScheduler;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of a press is handled; key repeats and the matching ACTION_UP
        // fall through to super, so holding Enter opens the dialog once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_SETTINGS ||
                keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

                // Abrir centro de permisos
                FragmentManager fm = getSupportFragmentManager();
                // The tag lookup stops a second press from stacking another copy while the dialog
                // is still showing.
                if (fm.findFragmentByTag("permission_center_dialog") == null) {
                    DialogFragment dialog = new PermissionCenterDialogFragment();
                    dialog.show(fm, "permission_center_dialog");
                }
                // Consuming the down event means these keys never reach the views in this
                // activity's window, including center or enter on a focused control.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicializar el contexto de aplicación para helpers
        PanelApiClient.appContext = getApplicationContext();

        setContentView(R.layout.activity_main);

        installerScheduler = new InstallerModeScheduler();
        installerWindow = new InstallerWindowUseCase(new InstallerModeRepository(this));

        kioskUnlock = new KioskUnlockUseCase(new KioskSecurityRepository(this));

        // Si el modo instalador sigue vigente, desactivarlo y cancelar su alarma
        long now = System.currentTimeMillis();
        // A window counts as still open only when its end is positive and in the future. With now
        // = 1,000,000, an end of 1,300,000 is cleared and its alarm cancelled, while an end of 0
        // or 900,000 is left alone.
        long installerUntil = installerWindow.getUntilMs();
        if (installerUntil > 0L && now < installerUntil) {
            // Clearing happens before the applyKiosk call further down, so that call sees no open
            // window when this activity is created again.
            installerWindow.clearWindow();
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The scheduled end alarm is cancelled only if the alarm service is available.
            if (am != null) {
                installerScheduler.cancel(this);
            }
        }

        // Obtener referencias a vistas
        playerViews = new PlaybackUiCoordinator(
            findViewById(R.id.zoneOnePreviewContainer),
            findViewById(R.id.zoneTwoPreviewContainer),
            findViewById(R.id.zoneThreePreviewContainer),
            findViewById(R.id.programmingPlayerLayer),
            findViewById(R.id.mediaPlayerView)
        );

        overlayView = findViewById(R.id.infoOverlay);
        titleText = findViewById(R.id.nowPlayingTitle);

        // Mantener la pantalla encendida y la ventana a pantalla completa
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        // Cutout mode needs API 28 (P); older devices keep the default layout around notches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CompatHelper.enableCutoutMode(getWindow().getAttributes());
        }

        // Bars are hidden and the kiosk applied here once, then again from onResume and
        // onWindowFocusChanged.
        hideSystemBars();
        applyKiosk();

        // Manejo del botón atrás
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Every press goes to the exit gate, which opens the PIN dialog on the third within 4 s.
            final ExitGateController gate = new ExitGateController(kioskUnlock, MainActivity.this);

            @Override
            public void handleOnBackPressed() {
                // Each press hands its wall-clock time to the gate, which does its own timing.
                // While this enabled callback is registered, the default back action of finishing
                // the activity never runs.
                gate.onBackPressed(System.currentTimeMillis());
            }
        });

        // Conectar al servicio de reproducción
        Intent serviceIntent = new Intent(this, PlaybackService.class);
        // API 26 and up start the service through ServiceStarter; older versions call startService
        // directly with the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceStarter.start(this);
        } else {
            startService(serviceIntent);
        }
        // Starting before binding keeps the service running after unbindService in onDestroy.
        // BIND_AUTO_CREATE also creates the service if the start has not taken effect yet.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // System bars and kiosk state can be lost while away from the screen, so both are
        // reapplied on each resume.
        hideSystemBars();
        applyKiosk();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the PIN or permission dialog closes, reapplies both;
        // losing focus does nothing.
        if (hasFocus) {
            hideSystemBars();
            applyKiosk();
        }
    }

    public final void hideSystemBars() {
        // API 30+ (R) uses the insets controller. Content draws edge to edge, and a swipe only
        // shows the bars transiently, after which they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            // Older versions use the legacy visibility flags; IMMERSIVE_STICKY gives the same
            // swipe-to-peek behaviour.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Kiosk lock (keep-screen-on, immersive, notification block, lock task), applied again after
     * every return to the screen, except while an installer window opened by the exit PIN runs.
     */
    public final void applyKiosk() {
        // The current time is read on every call, so no cached flag decides whether the lock is
        // applied.
        if (!installerWindow.isWindowActive(System.currentTimeMillis())) {
            kioskSession.applyKiosk(this);
        }
    }

    @Override
    public final void onExitGateTriggered() {
        // The dialog receives how long PIN entry is still blocked at this moment, and the fixed
        // tag names it in the fragment manager.
        PinDialogFragment.newInstance(kioskUnlock.currentCooldownMs(System.currentTimeMillis()), "Ingresa PIN")
            .show(getSupportFragmentManager(), "pin_dialog");
    }

    @Override
    public final PinDialogFragment.PinValidationResult validatePin(String pin) {
        // One timestamp per attempt drives the use case's attempt counting and cooldown. The
        // result is copied field by field into the dialog's own type, so the dialog needs no
        // reference to the use case.
        KioskUnlockUseCase.PinResult result = kioskUnlock.validatePin(pin, System.currentTimeMillis());
        return new PinDialogFragment.PinValidationResult(result.success, result.cooldownMs, result.remainingAttempts, result.message);
    }

    /**
     * Opens the 10-minute installer window: its end alarm (KioskTimeoutReceiver) brings the kiosk
     * back, and until then the lock task and the notification block are released.
     */
    @Override
    public final void onPinAccepted() {
        // startWindow records the window from now, and its return value goes straight to the
        // scheduler for the end alarm. Recording comes first so that later applyKiosk calls see
        // the window as active once the lock is released.
        installerScheduler.schedule(this, installerWindow.startWindow(System.currentTimeMillis()));
        kioskSession.releaseForInstallerMode(this);
    }

    @Override
    public final void onDestroy() {
        // Only an active binding is torn down. The listener is removed from the service first,
        // then the connection is unbound and bound is reset, so a repeated call does nothing.
        if (bound) {
            PlaybackService service = playbackService;
            if (playbackListener != null) {
                service.listeners.remove(playbackListener);
            }
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }
}
