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

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.y_2;

import appcontext.AppContextHolder;

import com.cytavia.oxiplayfull.service.PlaybackService;

import compat.ServiceStarter;

import dialogs.DialogHelper;

import display.CutoutHelper;

import e.j_2;

import handlers.PlaybackConnection;
import handlers.PlaybackListener;

import installer.InstallerScheduler;

import permissioncenter.PermissionCenterDialog;
import permissioncenter.PermissionCenterHost;
import permissioncenter.PermissionCenterListener;

import player.PlayerViewHolder;

import prefs.PreferenceStore;

import retry.RetryTimer;

import systembars.SystemBarsHelper;

import window.WindowHelper;

/**
 * Activity principal del reproductor.
 */
public class MainActivity extends j_2 implements PermissionCenterHost, PermissionCenterListener {

    /**
     * Handler on the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final WindowHelper windowHelper = new WindowHelper(27);
    public final PlaybackListener playbackListener = new PlaybackListener(this);
    public final PlaybackConnection serviceConnection = new PlaybackConnection(this);

    /**
     * Only meaningful while bound is true; onDestroy reads it only under that flag.
     */
    public PlaybackService playbackService;
    public boolean bound;

    public DialogHelper dialogHelper;
    public PlayerViewHolder playerViews;
    public View overlayView;
    public TextView titleText;
    public RetryTimer sessionState;
    public InstallerScheduler installerScheduler;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on the first press, so holding a key down opens the dialog once and not on
        // every repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int keyCode = event.getKeyCode();
            // Settings, menu, centre and enter all open the permission center, and each is
            // consumed even when the dialog is already open.
            if (keyCode == KeyEvent.KEYCODE_SETTINGS ||
                keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

                // Abrir centro de permisos
                FragmentManager fm = k();
                // The tag check stops a second dialog from stacking on top of one that is already
                // showing.
                if (fm.findFragmentByTag("permission_center_dialog") == null) {
                    DialogFragment dialog = new PermissionCenterDialog();
                    // The dialog is marked as shown by this code and not dismissed before it is
                    // added under the same tag the lookup uses.
                    dialog.mDismissed = false;
                    dialog.mShownByMe = true;
                    BackStackRecord transaction = new BackStackRecord(fm);
                    transaction.mReorderingAllowed = true;
                    transaction.doAddOp(0, dialog, "permission_center_dialog", 1);
                    transaction.commitInternal(false);
                }
                // Returning true keeps the key from also reaching the focused view.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicializar el contexto de aplicación para helpers
        AppContextHolder.context = getApplicationContext();

        setContentView(R.layout.activity_main);

        installerScheduler = new InstallerScheduler(
            new PreferenceStore(this, 0),
            24
        );

        PreferenceStore sessionPrefs = new PreferenceStore(this, 1);
        RetryTimer timer = new RetryTimer();
        timer.count = 0;
        timer.timestamp = 0L;
        timer.store = sessionPrefs;
        sessionState = timer;

        // Si el modo instalador sigue vigente, desactivarlo y cancelar su alarma
        long now = System.currentTimeMillis();
        // Only a deadline still in the future is cleared together with its alarm. A zero or past
        // value is left as it is.
        long installerUntil = ((PreferenceStore) installerScheduler.store).preferences
            .getLong("installer_mode_until_epoch_ms", 0L);
        if (installerUntil > 0L && now < installerUntil) {
            ((PreferenceStore) installerScheduler.store).preferences.edit()
                .putLong("installer_mode_until_epoch_ms", 0L).apply();
            // A null AlarmManager skips the cancel, but the deadline has already been reset to
            // zero.
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(InstallerScheduler.createPendingIntent(this));
            }
        }

        // Obtener referencias a vistas
        playerViews = new PlayerViewHolder(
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

        // Cutout modes exist only from API 28, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutHelper.applyCutoutMode(getWindow().getAttributes());
        }

        // Bars are hidden again in onResume and on focus gain, because dialogs and focus changes
        // can bring them back.
        hideSystemBars();
        WindowHelper.applyTo(this);

        // Manejo del botón atrás
        i().a(this, new y_2(this));

        // Conectar al servicio de reproducción
        Intent serviceIntent = new Intent(this, PlaybackService.class);
        // On API 26+ the service goes through ServiceStarter.startForeground. Below that a plain
        // startService is used. Either way the service is started before binding, so it outlives
        // the unbind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceStarter.startForeground(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // BIND_AUTO_CREATE creates the service if the start above has not done so yet.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideSystemBars();
        WindowHelper.applyTo(this);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
            WindowHelper.applyTo(this);
        }
    }

    public final void hideSystemBars() {
        // API 30+ uses the insets controller. A null controller leaves the bars as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBarsHelper.prepareWindow(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                SystemBarsHelper.prepareInsets(controller);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            // Older releases use the flag set, and IMMERSIVE_STICKY lets swiped-in bars hide again
            // by themselves.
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

    @Override
    public final void onDestroy() {
        // Without the bound guard, unbindService would be called for a connection that was never
        // registered.
        if (bound) {
            PlaybackService service = playbackService;
            if (playbackListener != null) {
                // The listener is removed before unbinding, so the service keeps no reference to
                // this destroyed activity.
                service.listeners.remove(playbackListener);
            }
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }
}
