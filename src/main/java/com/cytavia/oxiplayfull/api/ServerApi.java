package com.cytavia.oxiplayfull.api;

import okhttp3.ResponseBody;

import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.TvboxCheckData;
import com.cytavia.oxiplayfull.api.model.UpdateVersionsData;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import java.util.Map;

/**
 * Endpoints HTTP del servidor.
 */
public interface ServerApi {

    /**
     * Consultar las versiones disponibles para este dispositivo y ABI.
     */
    @FormUrlEncoded
    @POST("v2/update/versions")
    retrofit2.Call<ApiEnvelope<UpdateVersionsData>> updateVersions(
        @Field("device_id") String deviceId,
        @Field("abi") String abi,
        @Field("current_version_code") int versionCode
    );

    /**
     * Check-in del dispositivo con sus datos de identificación.
     */
    @FormUrlEncoded
    @POST("tvbox/check")
    retrofit2.Call<ApiEnvelope<TvboxCheckData>> checkTvbox(
        @Field("device_id") String deviceId,
        @Field("device_name") String deviceName,
        @Field("kind") String kind,
        @Field("app_version") String appVersion,
        @Field("platform") String platform,
        @Field("model") String model,
        @Field("brand") String brand,
        @Field("manufacturer") String manufacturer,
        @Field("sdk_int") int sdkInt
    );

    /**
     * Latido (heartbeat) del dispositivo.
     */
    @FormUrlEncoded
    @POST("tvbox/heartbeat")
    retrofit2.Call<ApiEnvelope<Object>> heartbeatTvbox(
        @FieldMap Map<String, String> body
    );

    /**
     * Enviar un lote de eventos.
     */
    @FormUrlEncoded
    @POST("tvbox/events/batch")
    retrofit2.Call<ApiEnvelope<Object>> eventsBatchTvbox(
        @FieldMap Map<String, String> body
    );

    /**
     * Reportar el resultado de una actualización.
     */
    @FormUrlEncoded
    @POST("v2/update/report")
    retrofit2.Call<ApiEnvelope<Object>> reportUpdate(
        @FieldMap Map<String, String> body
    );

    /**
     * Enviar datos de hardware del dispositivo.
     */
    @FormUrlEncoded
    @POST("tvbox/hardware")
    retrofit2.Call<ResponseBody> hardwareTvbox(
        @FieldMap Map<String, String> body
    );

    /**
     * Descarga en streaming del APK desde la URL indicada.
     */
    @Streaming
    @GET
    retrofit2.Call<ResponseBody> downloadApk(@Url String apkUrl);
}
