/*
 * Gates app startup before the next screen. On first launch it hands off to
 * PermissionWizardActivity; otherwise it classifies the device as a TV box or a phone/tablet. It
 * then requests missing runtime permissions and walks a fixed chain of special-access checks:
 * overlay, notification policy, battery optimization, then exact alarms. Each unmet check that has
 * no skip key set in setupFlags.prefs shows a dialog and returns, and when a settings screen
 * opened through launchSettingsIntent returns, onResume records a refusal and re-runs the chain.
 * TV boxes mark every special access as skipped and only handle runtime permissions. Every path
 * ends in proceedToNextScreen, which the proceedScheduled flag lets fire only once.
 */
package com.cytavia.oxiplayfull.bootstrap;

import callbacks.PermissionResultCallback;

import panel.api.PanelApiClient;

import com.cytavia.oxiplayfull.data.repository.StartupPermissionPrefs;

import splash.ButtonListener;
import splash.DelayedProceedRunnable;
import splash.PermissionDialogListener;

import dialogs.RunnableClickListener;

import com.cytavia.oxiplayfull.R;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pantalla de arranque: detecta si el dispositivo es un TVBox (en ese caso se saltan
 * los dialogos de permisos), pide los permisos de ejecucion que faltan y continua.
 */
public class SplashActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * proceedScheduled makes navigation one-shot; awaitingSettingsReturn is set by
     * launchSettingsIntent and consumed by onResume; onResume compares pendingSettingKey with
     * "overlay", "notification_policy", "battery" or "exact_alarm"; isTvBox is decided once in
     * onCreate and read by later checks and by the navigation delay.
     */
    public StartupPermissionPrefs setupFlags; public boolean proceedScheduled = false; public boolean awaitingSettingsReturn = false; public String pendingSettingKey = null; public boolean isTvBox = false;
    /**
     * Assigned in the constructor because registerForActivityResult must be called before the
     * activity reaches the started state; registering later, for example from a dialog click,
     * would throw.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher;

    public SplashActivity() {
        ActivityResultContracts.RequestMultiplePermissions contract = new ActivityResultContracts.RequestMultiplePermissions();
        PermissionResultCallback callback = new PermissionResultCallback(this, 24);
        permissionLauncher = registerForActivityResult(contract, callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the application context rather than the activity, so the static field does not
        // keep this short-lived activity alive.
        PanelApiClient.appContext = getApplicationContext();
        this.setupFlags = new StartupPermissionPrefs(this);

        // Si nunca se completo el asistente, lanzarlo primero.
        android.content.SharedPreferences oxiPrefs = getSharedPreferences("oxi_setup", MODE_PRIVATE);
        // Until "wizard_done" is true the wizard takes over and this activity finishes. The return
        // stops the rest of onCreate, so no layout is set and no checks run.
        if (!oxiPrefs.getBoolean("wizard_done", false)) {
            Intent wizardIntent = new Intent(this, PermissionWizardActivity.class);
            startActivity(wizardIntent);
            finish();
            return;
        }

        // Deteccion de TVBox: modo UI de television, leanback o sin pantalla tactil;
        // si no, por fingerprint del dispositivo (marcas TVBox comunes).
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        boolean tvBox;
        // The fingerprint test runs only for a device that looks like a phone: not in television
        // UI mode, without leanback and with a touchscreen. Failing any one of these, for example
        // a device that reports leanback, makes it a TV box without looking at the model.
        if ((uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
                && !getPackageManager().hasSystemFeature("android.software.leanback")
                && getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            // Lowercasing with Locale.ROOT keeps the matching independent of the device language.
            // Under a Turkish default locale, for instance, "I" would not become "i".
            String model = Build.MODEL.toLowerCase(Locale.ROOT);
            String brand = Build.BRAND.toLowerCase(Locale.ROOT);
            String mfg = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            String device = Build.DEVICE.toLowerCase(Locale.ROOT);

            // These are plain substring tests on the lowercased build strings. A model "X96 Max"
            // becomes "x96 max", contains "x96" and counts as a TV box. A short token such as
            // "stb" or "ott" matches anywhere inside the model name.
            tvBox = brand.contains("amlogic") || brand.contains("rockchip") || brand.contains("allwinner")
                    || mfg.contains("amlogic") || mfg.contains("rockchip") || mfg.contains("allwinner")
                    || mfg.contains("sunxi") || model.contains("tv box") || model.contains("tvbox")
                    || model.contains("set-top") || model.contains("stb") || model.contains("ott")
                    || model.contains("mxq") || model.contains("x96") || model.contains("h96")
                    || model.contains("t95") || model.contains("tx3") || model.contains("tx6")
                    || model.contains("hk1") || model.contains("vontar") || model.contains("mecool")
                    || model.contains("tanix") || model.contains("magicsee") || model.contains("beelink")
                    || device.contains("p281") || device.contains("q201") || device.contains("p212") || device.contains("p230");
        } else {
            tvBox = true;
        }
        this.isTvBox = tvBox;
        android.util.Log.i("SplashActivity", "Device type: " + (isTvBox ? "TV_BOX" : "PHONE_TABLET") + " | SDK=" + Build.VERSION.SDK_INT + " | Model=" + Build.MODEL + " | Brand=" + Build.BRAND);
        setContentView(R.layout.activity_splash);
        // Called once the layout is set. It is repeated in onResume and on focus gain because
        // dialogs and other windows can bring the system bars back.
        hideSystemBars();

        // On a TV box the four special accesses are marked skipped up front and no explanation
        // dialog is shown. Only runtime permissions are requested, and the launcher's result goes
        // to PermissionResultCallback. The return keeps the phone path below from running.
        if (isTvBox) {
            android.util.Log.i("SplashActivity", "TVBox fast boot: saltando dialogos de permisos");
            setupFlags.setOverlaySkipped(true);
            setupFlags.setNotificationPolicySkipped(true);
            setupFlags.setBatterySkipped(true);
            setupFlags.setExactAlarmSkipped();

            ArrayList<String> missing = getMissingPermissions();
            // The launcher is used only when something is missing and the "skip_runtime" key is
            // false. Otherwise the TV path navigates at once.
            if (!missing.isEmpty() && !setupFlags.prefs.getBoolean("skip_runtime", false)) {
                setupFlags.setRuntimeRequested(true);
                permissionLauncher.launch(missing.toArray(new String[0]));
            } else {
                proceedToNextScreen();
            }
            return;
        }

        ArrayList<String> missing = getMissingPermissions();
        if (!missing.isEmpty() && !setupFlags.prefs.getBoolean("skip_runtime", false)) {
            // A dialog cannot be shown on an activity that is finishing or destroyed. In that case
            // nothing is shown and the flow stops here.
            if (!isFinishing() && !isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Permisos necesarios");
                builder.setMessage("Para funcionar 24/7 sin cortes necesitamos permisos de notificaciones y lectura multimedia.");
                builder.setCancelable(false);
                builder.setPositiveButton("Continuar", new PermissionDialogListener(this, missing));
                builder.setNegativeButton("Salir", new ButtonListener(this, 1));
                AlertDialog dialog = builder.create();
                dialog.show();
                // getButton returns the button only after the dialog is shown. Focusing
                // "Continuar" lets remote or D-pad users confirm without navigating first.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            }
        } else {
            // When nothing is missing, or runtime permissions were skipped before, the flow goes
            // straight to the special-access chain.
            continueRequirementChecks();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideSystemBars();
        // onResume also runs on the first start and after dialogs. Only a return from
        // launchSettingsIntent has this flag set. It is cleared before the chain re-runs, so a
        // later resume does not trigger another pass.
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false;
            if (pendingSettingKey != null) {
                // If the user came back from settings without granting the access named by the
                // key, the refusal is recorded through the matching setter. For example, key
                // "battery" with the app still under optimization calls setBatterySkipped(true).
                if ("overlay".equals(pendingSettingKey) && !Settings.canDrawOverlays(this)) setupFlags.setOverlaySkipped(true);
                else if ("notification_policy".equals(pendingSettingKey) && !isNotificationPolicyGranted()) setupFlags.setNotificationPolicySkipped(true);
                else if ("battery".equals(pendingSettingKey) && !isBatteryOptimizationIgnored()) setupFlags.setBatterySkipped(true);
                else if ("exact_alarm".equals(pendingSettingKey) && Build.VERSION.SDK_INT >= 31) {
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (am == null || !am.canScheduleExactAlarms()) setupFlags.setExactAlarmSkipped();
                }
                pendingSettingKey = null;
            }
            continueRequirementChecks();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    public final void hideSystemBars() {
        // From API 30 the WindowInsetsController hides status and navigation bars. With
        // transient-by-swipe behaviour a swipe shows them briefly and they hide again. Older
        // versions fall back to the legacy decor-view visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController ic = getWindow().getInsetsController();
            if (ic != null) {
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Returns the runtime permissions still denied; an empty list means none are missing. On API
     * 33 and later, storage access is split into READ_MEDIA_AUDIO and READ_MEDIA_VIDEO, and
     * POST_NOTIFICATIONS becomes a runtime permission. Below 33 only READ_EXTERNAL_STORAGE is
     * checked.
     */
    public final ArrayList<String> getMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) missing.add("android.permission.POST_NOTIFICATIONS");
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) missing.add("android.permission.READ_MEDIA_AUDIO");
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) missing.add("android.permission.READ_MEDIA_VIDEO");
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        return missing;
    }

    public final boolean isNotificationPolicyGranted() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not granted, so the check treats it like a
        // refusal.
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    public final boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Returns false without touching awaitingSettingsReturn when no activity handles the intent.
     * The flag is set before startActivity so the resume after settings sees it. If the launch
     * throws, the flag is reset so onResume does not act on a screen that never opened.
     */
    public final boolean launchSettingsIntent(Intent intent) {
        try {
            if (intent.resolveActivity(getPackageManager()) == null) return false;
            awaitingSettingsReturn = true;
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            android.util.Log.w("SplashActivity", "Settings intent failed: " + e.getMessage());
            awaitingSettingsReturn = false;
            return false;
        }
    }

    /**
     * When the activity is finishing or destroyed, onContinue runs directly instead of showing the
     * dialog, so the startup chain is not left waiting on a dialog that can never appear.
     */
    public final void showSettingUnavailableDialog(Runnable onContinue) {
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Ajuste no disponible");
            builder.setMessage("Este TVBox no permite abrir ese ajuste directamente. Puedes continuar sin bloquear el inicio.");
            builder.setCancelable(false);
            builder.setPositiveButton("Continuar", new RunnableClickListener(onContinue, 1));
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        } else {
            onContinue.run();
        }
    }

    public final void proceedToNextScreen() {
        // Several paths can reach this method, such as a settings return and a dialog button. The
        // flag ensures only one delayed runnable is posted.
        if (proceedScheduled || isFinishing() || isDestroyed()) return;
        proceedScheduled = true;

        // TV boxes wait 100 ms and phones or tablets 450 ms before DelayedProceedRunnable runs on
        // the main looper.
        long delay = isTvBox ? 100L : 450L;
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedProceedRunnable(this, 4), delay);
    }

    /**
     * Resumes the chain from the notification-policy step. It does not check overlay or exact
     * alarms, and it proceeds once both of its checks pass or are skipped.
     */
    public final void checkNextPermission() {
        if (!isNotificationPolicyGranted()) {
            if (!setupFlags.prefs.getBoolean("skip_notification_policy", false)) { showNotificationPolicyDialog(); return; }
        }
        if (!isBatteryOptimizationIgnored()) {
            if (!setupFlags.prefs.getBoolean("skip_battery", false)) { showBatteryOptimizationDialog(); return; }
        }
        proceedToNextScreen();
    }

    public final void showNotificationPolicyDialog() {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Bloqueo de interrupciones");
        builder.setMessage("Permite acceso a politica de notificaciones para suprimir avisos de otras apps durante reproduccion.");
        builder.setCancelable(false);
        builder.setPositiveButton("Abrir ajustes", new ButtonListener(this, 9));
        builder.setNegativeButton("Continuar sin bloqueo", new ButtonListener(this, 10));
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    public final void showBatteryOptimizationDialog() {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Optimizacion de bateria");
        builder.setMessage("Desactiva optimizacion para evitar que Android TV congele o mate la reproduccion en segundo plano.");
        builder.setCancelable(false);
        builder.setPositiveButton("Permitir", new ButtonListener(this, 7));
        builder.setNegativeButton("Continuar", new ButtonListener(this, 8));
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * The checks run in a fixed order: overlay, notification policy, battery, exact alarm. The
     * first unmet access without its skip key shows a dialog and returns, and the chain is
     * re-entered later. If the activity is finishing, the overlay and exact-alarm branches return
     * without a dialog and without proceeding.
     */
    public final void continueRequirementChecks() {
        // TVBox: se saltan los checks de overlay/notificaciones/bateria/alarmas.
        if (isTvBox) {
            proceedToNextScreen();
            return;
        }

        int sdk = Build.VERSION.SDK_INT;
        if (!Settings.canDrawOverlays(this)) {
            if (!setupFlags.prefs.getBoolean("skip_overlay", false)) {
                if (!isFinishing() && !isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Permiso superpuesto");
                    builder.setMessage("Activa 'Mostrar sobre otras apps' para modo kiosko y recuperacion visual estable.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Abrir ajustes", new ButtonListener(this, 0));
                    builder.setNegativeButton("Continuar sin overlay", new ButtonListener(this, 4));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                }
                return;
            }
        }

        if (!isNotificationPolicyGranted()) {
            if (!setupFlags.prefs.getBoolean("skip_notification_policy", false)) { showNotificationPolicyDialog(); return; }
        }
        if (!isBatteryOptimizationIgnored()) {
            if (!setupFlags.prefs.getBoolean("skip_battery", false)) { showBatteryOptimizationDialog(); return; }
        }
        // Exact-alarm access is a separate permission only from API 31, so older devices skip this
        // step.
        if (sdk >= 31) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null || !am.canScheduleExactAlarms()) {
                if (!setupFlags.prefs.getBoolean("skip_exact_alarm", false)) {
                    if (!isFinishing() && !isDestroyed()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Alarmas exactas");
                        builder.setMessage("Para reiniciarse solo si se cierra inesperadamente, la app necesita permiso de alarmas exactas.");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Permitir", new ButtonListener(this, 5));
                        builder.setNegativeButton("Continuar sin esto", new ButtonListener(this, 6));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                    }
                    return;
                }
            }
        }
        // Reached only when every check passed or was skipped. It clears the skip flag for each
        // access that is now granted. The exact-alarm flag is not touched here.
        if (Settings.canDrawOverlays(this)) setupFlags.setOverlaySkipped(false);
        if (isNotificationPolicyGranted()) setupFlags.setNotificationPolicySkipped(false);
        if (isBatteryOptimizationIgnored()) setupFlags.setBatterySkipped(false);
        proceedToNextScreen();
    }

}
