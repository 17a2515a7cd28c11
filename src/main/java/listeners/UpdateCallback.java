/*
 * Drives the updates screen in two stages. As the Retrofit callback, it turns the panel's answer
 * into a status line and one button per release. A button press starts a worker thread that
 * installs that release through Updater, passing this object as the UpdateListener, so each step
 * text comes back through the main-looper handler into the detail view. A failure is reported to
 * the panel as "failed" and then shown through an ErrorStep.
 */
package listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.UpdateVersionItem;
import com.cytavia.oxiplayfull.api.model.UpdateVersionsData;
import com.cytavia.oxiplayfull.update.UpdatesActivity;

import java.util.List;

import app.compat.Updater;
import app.config.DeviceIdentity;

import core.ErrorStep;

import queue.UpdateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fills the updates screen with the panel's releases for this device, one button each; choosing one
 * downloads, checks and installs it as the tech dialog's update does, its steps shown below the status.
 */
public final class UpdateCallback implements Callback<ApiEnvelope<UpdateVersionsData>>, UpdateListener {
    public final UpdatesActivity activity;

    public UpdateCallback(UpdatesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ApiEnvelope<UpdateVersionsData>> call, Response<ApiEnvelope<UpdateVersionsData>> response) {
        // A missing body, data or version list all become an empty list, so the loop below adds no
        // rows.
        ApiEnvelope<UpdateVersionsData> body = response.body();
        UpdateVersionsData data = body == null ? null : body.getData();
        List<UpdateVersionItem> versions = data == null || data.getVersions() == null ? List.of() : data.getVersions();
        // Retrofit may answer on its own thread; the views change on the UI thread.
        activity.runOnUiThread(() -> {
            // Priority: the HTTP error first, then "no versions", then the prompt. For example, a
            // 500 response shows "Error del panel: HTTP 500".
            activity.statusText.setText(!response.isSuccessful() ? "Error del panel: HTTP " + response.code()
                    : versions.isEmpty() ? "No hay versiones disponibles." : "Elige la versión a instalar:");
            // Rows are appended without clearing versionList, so a second answer adds its rows
            // after the earlier ones.
            for (UpdateVersionItem item : versions) {
                Button row = new Button(activity);
                // Example label: name 2.1, code 21 and notes "fix" give "2.1 (código 21) · fix";
                // null or empty notes drop the suffix.
                row.setText(item.getVersionName() + " (código " + item.getVersionCode() + ")"
                        + (item.getNotes() == null || item.getNotes().isEmpty() ? "" : " · " + item.getNotes()));
                // Each button captures its own item, so a press installs exactly that release.
                row.setOnClickListener(v -> install(item));
                activity.versionList.addView(row);
            }
        });
    }

    @Override
    public void onFailure(Call<ApiEnvelope<UpdateVersionsData>> call, Throwable t) {
        // Only the exception's class name is shown, not its message.
        activity.runOnUiThread(() -> activity.statusText.setText("No se pudo consultar el panel: " + t.getClass().getSimpleName()));
    }

    /** Downloads the release (its size and SHA-256 checked), hands it to the installer, and reports each step to the panel. */
    private void install(UpdateVersionItem item) {
        Context context = activity.getApplicationContext();
        // Step texts and errors posted on this handler reach onUpdateStep on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // The version code is read on the UI thread before the worker starts.
        int currentCode = activity.appVersionCode;
        new Thread(() -> {
            // The device id is worked out on the worker thread, off the UI thread.
            String deviceId = new DeviceIdentity(context, 0).stableDeviceId();
            try {
                Updater.installRelease(context, deviceId, item, currentCode, handler, this);
            } catch (Exception e) {
                try {
                    // Errors from the report itself are swallowed, so the user still sees the
                    // original failure.
                    Updater.report(context, deviceId, "failed", item, currentCode, e.getClass().getSimpleName());
                } catch (Exception ignored) {
                }
                handler.post(new ErrorStep(this, 1, e));
            }
        }).start();
    }

    @Override
    public void onUpdateStep(String text) {
        // Runs on the main thread; the first step reveals the detail view and each later step
        // overwrites its text.
        activity.detailText.setVisibility(View.VISIBLE);
        activity.detailText.setText(text);
    }
}
