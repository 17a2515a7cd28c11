/*
 * Asks the user, one screen at a time, for each setup permission still missing, then hands off to
 * MainActivity. onCreate collects the missing items as integer ids into pendingPermissions (1
 * runtime permissions, 2 overlay, 3 battery optimisation, 4 exact alarms, 5 package installs) and
 * builds the layout in code. showCurrentStep renders the item at currentStep. When awaitingReturn
 * is set, onResume re-checks that item and either advances or re-renders. finishWizard runs once
 * the index passes the end of the list, or at once if nothing was missing.
 */
package com.cytavia.oxiplayfull.bootstrap;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import callbacks.PermissionResultCallback;

import com.cytavia.oxiplayfull.ui.MainActivity;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import wizard.WizardClickListener;

/**
 * Setup wizard — requests permissions step by step.
 */
public class PermissionWizardActivity extends AppCompatActivity {
    /**
     * Holds Integer step ids in the fixed order set in onCreate; the shown step number comes from
     * list positions, not ids. For example, with only overlay and installs missing the list is [2,
     * 5], and the overlay screen reads "Paso 1 de 2".
     */
    public final ArrayList pendingPermissions = new ArrayList<>();
    /**
     * Index into pendingPermissions; any value at or past its size means the wizard is done.
     */
    public int currentStep = 0;
    public TextView stepText;
    public TextView titleText;
    public TextView descriptionText;
    public TextView statusText;
    public Button grantButton;
    public Button nextButton;
    public Button skipButton;
    /**
     * Registered in the constructor, because AndroidX requires result launchers to be registered
     * before the activity is started.
     */
    public final ActivityResultLauncher permissionLauncher;
    /**
     * When true, the next onResume clears it and re-checks the current step.
     */
    public boolean awaitingReturn = false;

    public PermissionWizardActivity() {
        ActivityResultContracts.RequestMultiplePermissions contract = new ActivityResultContracts.RequestMultiplePermissions();

        PermissionResultCallback callback = new PermissionResultCallback(this, 23);

        // Registrar el lanzador de la solicitud de permisos
        this.permissionLauncher = registerForActivityResult(contract, callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingPermissions.clear();
        String[] missingAndroid = getMissingPermissions();
        boolean needsAndroidPermissions = missingAndroid.length > 0;

        if (needsAndroidPermissions) {
            pendingPermissions.add(1);
        }
        if (!Settings.canDrawOverlays(this)) {
            pendingPermissions.add(2);
        }
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt, so the step is still shown.
        if (power == null || !power.isIgnoringBatteryOptimizations(getPackageName())) {
            pendingPermissions.add(3);
        }
        // The exact-alarm step exists only on API 31+ and is never queued below that.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarm == null || !alarm.canScheduleExactAlarms()) {
                pendingPermissions.add(4);
            }
        }
        // The install step applies only on API 26+, where the install grant is held per app.
        if (android.os.Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            pendingPermissions.add(5);
        }

        // When nothing is missing no views are built, so showCurrentStep, which uses them, must
        // not run in this case.
        if (pendingPermissions.isEmpty()) {
            finishWizard();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.parseColor("#0b1220"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dpToPx(28), dpToPx(40), dpToPx(28), dpToPx(28));
        scrollView.addView(root);

        stepText = createTextView(root, "", 14, "#00d2ff", dpToPx(8));
        createTextView(root, "Configuración inicial", 14, "#9ca3af", dpToPx(2));
        titleText = createTextView(root, "", 24, "#ffffff", dpToPx(14));
        descriptionText = createTextView(root, "", 15, "#cbd5e1", dpToPx(20));
        statusText = createTextView(root, "", 14, "#9ca3af", dpToPx(24));

        grantButton = createButton("Conceder permiso");
        root.addView(grantButton);
        nextButton = createButton("Siguiente");
        ((LinearLayout.LayoutParams) nextButton.getLayoutParams()).topMargin = dpToPx(12);
        root.addView(nextButton);

        skipButton = new Button(this);
        skipButton.setText("Omitir este permiso");
        skipButton.setAllCaps(false);
        skipButton.setBackgroundColor(0x00000000);
        skipButton.setTextColor(Color.parseColor("#6b7280"));
        // -2 is WRAP_CONTENT for both sizes, so the skip button keeps the width of its text,
        // unlike the full-width buttons.
        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(-2, -2);
        skipParams.topMargin = dpToPx(10);
        skipButton.setLayoutParams(skipParams);
        root.addView(skipButton);

        grantButton.setOnClickListener(new WizardClickListener(this, 0));
        nextButton.setOnClickListener(new WizardClickListener(this, 1));
        skipButton.setOnClickListener(new WizardClickListener(this, 2));

        setContentView(scrollView);
        // The first step is shown only after every view it touches exists.
        showCurrentStep();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (awaitingReturn) {
            awaitingReturn = false;
            // The bounds check guards the list lookup. If the step is now granted the wizard moves
            // on; otherwise the screen is redrawn with its current status.
            if (currentStep < pendingPermissions.size()
                && isPermissionGranted((Integer) pendingPermissions.get(currentStep))) {
                advanceStep();
            } else {
                showCurrentStep();
            }
        }
    }

    public final void showCurrentStep() {
        if (currentStep >= pendingPermissions.size()) {
            finishWizard();
            return;
        }

        int permId = (Integer) pendingPermissions.get(currentStep);
        // The shown step is 1-based, so currentStep 0 of 3 reads "Paso 1 de 3".
        stepText.setText("Paso " + (currentStep + 1) + " de " + pendingPermissions.size());

        String title;
        String desc;
        switch (permId) {
            case 1:
                title = "Notificaciones y multimedia";
                desc = "Necesario para el aviso de reproducción 24/7 y para leer medios locales (respaldo sin internet).";
                break;
            case 2:
                title = "Mostrar sobre otras apps";
                desc = "Permite que OXIPLAY se muestre encima para el modo kiosko y la recuperación visual. Sin esto la pantalla puede quedarse en negro.";
                break;
            case 3:
                title = "Sin optimización de batería";
                desc = "Evita que Android congele o cierre la reproducción cuando lleva tiempo encendido. Imprescindible para funcionar 24/7.";
                break;
            case 4:
                title = "Alarmas exactas";
                desc = "Permite que la app se reinicie sola si se cierra inesperadamente. Sin esto la auto-recuperación es menos confiable.";
                break;
            case 5:
                title = "Instalar actualizaciones";
                desc = "Permite instalar nuevas versiones de la app desde el propio menú, sin cables ni PC.";
                break;
            // Unknown ids fall back to the texts of step 1, matching the fallback in
            // isPermissionGranted.
            default:
                title = "Notificaciones y multimedia";
                desc = "Necesario para el aviso de reproducción 24/7 y para leer medios locales (respaldo sin internet).";
                break;
        }
        titleText.setText(title);
        descriptionText.setText(desc);

        // A granted step shows only the next button, labelled "Finalizar" on the last step (for
        // example currentStep 2 of 3). A pending step shows the grant and skip buttons.
        boolean granted = isPermissionGranted(permId);
        if (granted) {
            statusText.setText("✓ Concedido");
            statusText.setTextColor(Color.parseColor("#2ecc71"));
            grantButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(currentStep == pendingPermissions.size() - 1
                ? "Finalizar" : "Siguiente");
            skipButton.setVisibility(View.GONE);
        } else {
            statusText.setText("Pendiente");
            statusText.setTextColor(Color.parseColor("#ffca28"));
            grantButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    public final boolean isPermissionGranted(int permId) {
        switch (permId) {
            case 1:
                // Re-queries every runtime permission, so a partial grant still counts as pending.
                return getMissingPermissions().length == 0;
            case 2:
                return Settings.canDrawOverlays(this);
            case 3: {
                PowerManager p = (PowerManager) getSystemService(Context.POWER_SERVICE);
                return p != null && p.isIgnoringBatteryOptimizations(getPackageName());
            }
            case 4: {
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    AlarmManager a = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    return a != null && a.canScheduleExactAlarms();
                }
                // Below API 31 exact alarms need no grant, so the step counts as done.
                return true;
            }
            case 5:
                // Below API 26 there is no per-app install grant to check.
                return android.os.Build.VERSION.SDK_INT < 26
                    || getPackageManager().canRequestPackageInstalls();
            default:
                return getMissingPermissions().length == 0;
        }
    }

    public final void advanceStep() {
        currentStep++;
        showCurrentStep();
    }

    public final void finishWizard() {
        // Records completion in the oxi_setup preferences before leaving; apply writes
        // asynchronously.
        getSharedPreferences("oxi_setup", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("wizard_done", true)
            .apply();

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK drops the task that holds the wizard, so back cannot return here, and finish
        // ends this instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public final String[] getMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        // API 33+ checks the notification, media-audio and media-video permissions, while older
        // versions check only external-storage reading. An empty array means step 1 is done.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                missing.add("android.permission.POST_NOTIFICATIONS");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                missing.add("android.permission.READ_MEDIA_AUDIO");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) {
                missing.add("android.permission.READ_MEDIA_VIDEO");
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        return missing.toArray(new String[0]);
    }

    public final Button createButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundColor(Color.parseColor("#1a73e8"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        btn.setLayoutParams(params);
        btn.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        return btn;
    }

    /**
     * Appends the view to parent and returns it so callers can keep a reference; setTextSize with
     * a bare float uses sp units.
     */
    public final TextView createTextView(LinearLayout parent, String text, float sp, String hex, int bottomMargin) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(Color.parseColor(hex));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = bottomMargin;
        tv.setLayoutParams(params);
        parent.addView(tv);
        return tv;
    }

    public final int dpToPx(int dp) {
        // The cast truncates toward zero: at density 1.5, 15 dp gives 22 px and 28 dp gives 42 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
