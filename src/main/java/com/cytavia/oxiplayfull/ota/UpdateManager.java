/*
 * Asks the server's update manifest endpoint about this device's ABI and installed version, and
 * only logs the target version name. Nothing is returned or installed.
 */
package com.cytavia.oxiplayfull.ota;

import android.content.Context;
import android.util.Log;

import com.cytavia.oxiplayfull.api.ServerApi;
import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.UpdateManifestData;

import retrofit2.Response;

/**
 * Stub OTA: cek manifest.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private final Context context;

    public UpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void checkManifest(ServerApi api, String deviceId, String abi, String ver, int code) {
        if (api == null) return;
        try {
            // execute() blocks on the network, so callers must run this off the main thread. Any
            // thrown failure ends in the warning log instead of reaching the caller.
            Response<ApiEnvelope<UpdateManifestData>> r = api.updateManifest(deviceId, abi, ver, code).execute();
            if (!r.isSuccessful() || r.body() == null || r.body().data == null) return;
            Log.i(TAG, "Manifest OK target=" + r.body().data.versionName);
        } catch (Exception e) {
            Log.w(TAG, "Manifest check failed: " + e.getMessage());
        }
    }
}
