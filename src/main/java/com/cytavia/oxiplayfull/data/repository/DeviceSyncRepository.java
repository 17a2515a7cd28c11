/*
 * Thin synchronous wrapper over PanelApi for device check-in, heartbeat and hardware reports. Each
 * method creates the Retrofit call and runs execute() on the calling thread, returning the raw
 * Response so callers inspect the HTTP status and body themselves. execute() blocks on network
 * I/O, so these methods must not run on the Android main thread, and network or conversion errors
 * reach the caller as exceptions.
 */
package com.cytavia.oxiplayfull.data.repository;

import com.cytavia.oxiplayfull.api.PanelApi;
import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.TvboxCheckData;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class DeviceSyncRepository {
    private final PanelApi api;

    public DeviceSyncRepository(PanelApi api) {
        this.api = api;
    }

    public Response<ApiEnvelope<TvboxCheckData>> checkTvbox(
            String deviceId,
            String deviceName,
            String kind,
            String appVersion,
            String platform,
            String model,
            String brand,
            String manufacturer,
            int sdkInt
    ) throws Exception {
        return api.check(deviceId, deviceName, kind, appVersion, platform, model, brand, manufacturer, sdkInt).execute();
    }

    public Response<ApiEnvelope<Object>> heartbeat(Map<String, String> fields) throws Exception {
        return api.heartbeat(fields).execute();
    }

    /**
     * The body is returned undecoded as a ResponseBody, which the caller must close once it has
     * been read.
     */
    public Response<ResponseBody> hardware(Map<String, String> fields) throws Exception {
        return api.hardware(fields).execute();
    }
}
