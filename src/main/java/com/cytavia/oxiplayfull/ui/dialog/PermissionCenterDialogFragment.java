/*
 * Shows a settings panel for overriding the API base URL and for checking, or jumping to, four
 * device permission areas: runtime permissions, drawing over other apps, notification policy
 * access and battery optimization exemption. onViewCreated creates the preference and endpoint
 * stores and initializes ApiClient. It restores each skip checkbox from StartupPermissionPrefs and
 * writes changes straight back. It wires buttons that either change the endpoint and then call
 * ApiClient.rebuild, or launch a system settings screen. refreshStatusTexts re-reads the endpoint
 * and every permission check and rewrites the labels; it runs after setup, after each endpoint
 * change and in onResume, so returning from a settings screen shows the new grant state.
 */
package com.cytavia.oxiplayfull.ui.dialog;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.api.ApiClient;
import com.cytavia.oxiplayfull.data.repository.ApiEndpointRepository;
import com.cytavia.oxiplayfull.data.repository.StartupPermissionPrefs;

public class PermissionCenterDialogFragment extends DialogFragment {

    /**
     * Both stores are created in onViewCreated; refreshStatusTexts dereferences
     * apiEndpointRepository, which works because the lifecycle creates the view before onResume.
     */
    private StartupPermissionPrefs permissionPrefs;
    private ApiEndpointRepository apiEndpointRepository;

    /**
     * View references filled in onViewCreated and rewritten by refreshStatusTexts; the edit field
     * also keeps whatever URL the user is typing.
     */
    private TextView txtEndpointCurrent;
    private TextView txtEndpointResult;
    private EditText edtEndpoint;
    private TextView txtRuntimeStatus;
    private TextView txtOverlayStatus;
    private TextView txtNotificationStatus;
    private TextView txtBatteryStatus;

    public static PermissionCenterDialogFragment newInstance() {
        return new PermissionCenterDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_permission_center, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sized in onStart because the dialog window exists by then; width is 84% of the
            // screen, e.g. 1920 px gives 1612 after truncating 1612.8, and height wraps the
            // content.
            int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.84f);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        permissionPrefs = new StartupPermissionPrefs(requireContext());
        apiEndpointRepository = new ApiEndpointRepository(requireContext());
        // Initialized here so ApiClient is set up before any endpoint button can call
        // ApiClient.rebuild.
        ApiClient.initialize(requireContext());

        txtEndpointCurrent = view.findViewById(R.id.txt_endpoint_current);
        txtEndpointResult = view.findViewById(R.id.txt_endpoint_result);
        edtEndpoint = view.findViewById(R.id.edt_endpoint);
        txtRuntimeStatus = view.findViewById(R.id.txt_runtime_status);
        txtOverlayStatus = view.findViewById(R.id.txt_overlay_status);
        txtNotificationStatus = view.findViewById(R.id.txt_notification_status);
        txtBatteryStatus = view.findViewById(R.id.txt_battery_status);

        CheckBox chkSkipRuntime = view.findViewById(R.id.chk_skip_runtime);
        CheckBox chkSkipOverlay = view.findViewById(R.id.chk_skip_overlay);
        CheckBox chkSkipNotification = view.findViewById(R.id.chk_skip_notification);
        CheckBox chkSkipBattery = view.findViewById(R.id.chk_skip_battery);

        // States are restored before the listeners are attached, so restoring them does not fire a
        // write back into the prefs.
        chkSkipRuntime.setChecked(permissionPrefs.isRuntimeSkipped());
        chkSkipOverlay.setChecked(permissionPrefs.isOverlaySkipped());
        chkSkipNotification.setChecked(permissionPrefs.isNotificationPolicySkipped());
        chkSkipBattery.setChecked(permissionPrefs.isBatterySkipped());

        chkSkipRuntime.setOnCheckedChangeListener((buttonView, isChecked) -> permissionPrefs.setRuntimeSkipped(isChecked));
        chkSkipOverlay.setOnCheckedChangeListener((buttonView, isChecked) -> permissionPrefs.setOverlaySkipped(isChecked));
        chkSkipNotification.setOnCheckedChangeListener((buttonView, isChecked) -> permissionPrefs.setNotificationPolicySkipped(isChecked));
        chkSkipBattery.setOnCheckedChangeListener((buttonView, isChecked) -> permissionPrefs.setBatterySkipped(isChecked));

        Button btnEndpointProd = view.findViewById(R.id.btn_endpoint_prod);
        Button btnEndpointSave = view.findViewById(R.id.btn_endpoint_save);

        Button btnAppSettings = view.findViewById(R.id.btn_app_settings);
        Button btnOverlaySettings = view.findViewById(R.id.btn_overlay_settings);
        Button btnNotificationSettings = view.findViewById(R.id.btn_notification_settings);
        Button btnBatterySettings = view.findViewById(R.id.btn_battery_settings);
        Button btnClose = view.findViewById(R.id.btn_close_permission_center);

        // Clears the override, rebuilds the client and puts the production URL in the field;
        // because the field is then non-blank, refreshStatusTexts leaves that text alone.
        btnEndpointProd.setOnClickListener(v -> {
            apiEndpointRepository.clearOverride();
            ApiClient.rebuild(requireContext());
            edtEndpoint.setText("https://api.example/api/");
            txtEndpointResult.setText("Endpoint restablecido a produccion.");
            refreshStatusTexts();
        });

        btnEndpointSave.setOnClickListener(v -> {
            // Treats a null Editable as empty input, so it takes the clear-override branch below.
            String candidate = edtEndpoint.getText() == null ? "" : edtEndpoint.getText().toString();
            // Blank or whitespace-only input, e.g. "   ", means "remove the override" rather than
            // an invalid URL.
            if (candidate.trim().isEmpty()) {
                apiEndpointRepository.clearOverride();
                ApiClient.rebuild(requireContext());
                txtEndpointResult.setText("Override eliminado. Usando produccion.");
                refreshStatusTexts();
                return;
            }

            // setBaseUrl returns false for input it rejects; in that case the client is not
            // rebuilt and the field keeps the user's text so it can be corrected.
            if (!apiEndpointRepository.setBaseUrl(candidate)) {
                txtEndpointResult.setText("URL invalida. Usa formato http(s)://host/.../api/");
                return;
            }

            ApiClient.rebuild(requireContext());
            txtEndpointResult.setText("Endpoint guardado.");
            refreshStatusTexts();
        });

        // The app details screen takes a "package" scheme URI built with fromParts; the overlay
        // and battery screens below use a "package:" URI string instead.
        btnAppSettings.setOnClickListener(v -> openSettingsIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", requireContext().getPackageName(), null))
        ));

        btnOverlaySettings.setOnClickListener(v -> openSettingsIntent(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        .setData(Uri.parse("package:" + requireContext().getPackageName()))
        ));

        btnNotificationSettings.setOnClickListener(v -> openSettingsIntent(
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        ));

        btnBatterySettings.setOnClickListener(v -> openSettingsIntent(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + requireContext().getPackageName()))
        ));

        // dismissAllowingStateLoss avoids the exception a plain dismiss throws if the fragment
        // state has already been saved.
        btnClose.setOnClickListener(v -> dismissAllowingStateLoss());

        refreshStatusTexts();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatusTexts();
    }

    /**
     * Does nothing once the fragment is detached. The endpoint label is tagged as override
     * whenever the raw override is non-blank, and production otherwise. The field is refilled only
     * when blank, so text the user is editing is not overwritten; it prefers the raw override over
     * the effective URL.
     */
    private void refreshStatusTexts() {
        if (getContext() == null) return;

        String effective = apiEndpointRepository.getEffectiveBaseUrl();
        String override = apiEndpointRepository.getRawOverride();

        txtEndpointCurrent.setText("Actual: " + effective + (override != null && !override.trim().isEmpty() ? " (override)" : " (produccion)"));

        if (edtEndpoint.getText() == null || edtEndpoint.getText().toString().trim().isEmpty()) {
            edtEndpoint.setText(override != null && !override.trim().isEmpty() ? override : effective);
        }

        txtRuntimeStatus.setText("Runtime: " + (areRuntimePermissionsGranted() ? "OK" : "FALTAN"));
        txtOverlayStatus.setText("Overlay: " + (canUseOverlay() ? "OK" : "NO CONCEDIDO"));
        txtNotificationStatus.setText("Notificaciones policy: " + (hasNotificationPolicyAccess() ? "OK" : "NO CONCEDIDO"));
        txtBatteryStatus.setText("Bateria sin optimizacion: " + (isIgnoringBatteryOptimizations() ? "OK" : "NO CONCEDIDO"));
    }

    /**
     * On API 33 and above, all three of notification posting, audio media and video media must be
     * granted; on older versions only external storage read is checked.
     */
    private boolean areRuntimePermissionsGranted() {
        Context context = getContext();
        if (context == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isGranted(Manifest.permission.POST_NOTIFICATIONS)
                    && isGranted(Manifest.permission.READ_MEDIA_AUDIO)
                    && isGranted(Manifest.permission.READ_MEDIA_VIDEO);
        }
        return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns false when detached, so the status reads as missing instead of crashing.
     */
    private boolean isGranted(String permission) {
        Context context = getContext();
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean canUseOverlay() {
        // Overlay permission only exists from API 23, so older devices count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(requireContext());
    }

    private boolean hasNotificationPolicyAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        NotificationManager nm = (NotificationManager) requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not granted.
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    private boolean isIgnoringBatteryOptimizations() {
        // Battery optimization exemption only exists from API 23; older devices count as exempt,
        // and a missing PowerManager counts as not exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(requireContext().getPackageName());
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the passed intent. It shows the unavailable alert, without
     * starting anything, when no activity resolves the intent; it does the same if the launch
     * still throws ActivityNotFoundException or SecurityException.
     */
    private void openSettingsIntent(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(requireContext().getPackageManager()) == null) {
                showUnavailableDialog();
                return;
            }
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            showUnavailableDialog();
        }
    }

    private void showUnavailableDialog() {
        // Skipped when detached, since building the alert needs a context; the OK button has no
        // listener and just closes the alert.
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle("Ajuste no disponible")
                .setMessage("Este TVBox no permite abrir ese ajuste.")
                .setPositiveButton("OK", null)
                .show();
    }
}
