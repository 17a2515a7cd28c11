package com.cytavia.oxiplayfull.api;

import okhttp3.ResponseBody;

import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.TvboxCheckData;
import com.cytavia.oxiplayfull.api.model.UpdateVersionsData;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import retrofit2.Call;

/**
 * Retrofit interface for the panel endpoints. All POST calls are form-encoded.
 */
public interface PanelApi {

    /** Identity handshake + remote config. */
    @FormUrlEncoded
    @POST("tvbox/check")
    Call<ApiEnvelope<TvboxCheckData>> check(
            @Field("device_id") String deviceId,
            @Field("device_name") String deviceName,
            @Field("kind") String kind,
            @Field("app_version") String appVersion,
            @Field("platform") String platform,
            @Field("model") String model,
            @Field("brand") String brand,
            @Field("manufacturer") String manufacturer,
            @Field("sdk_int") int sdkInt);

    /** Versioned roll-out list. */
    @FormUrlEncoded
    @POST("v2/update/versions")
    Call<ApiEnvelope<UpdateVersionsData>> updateVersions(
            @Field("device_id") String deviceId,
            @Field("abi") String abi,
            @Field("current_version_code") int currentVersionCode);

    /** Stream a resolved APK URL. @Streaming avoids buffering the whole APK in memory. */
    @Streaming
    @GET
    Call<ResponseBody> downloadApk(@Url String url);

    /** Hardware report; the response body is returned raw. */
    @FormUrlEncoded
    @POST("tvbox/hardware")
    Call<ResponseBody> hardware(@FieldMap Map<String, String> fields);

    /** Heartbeat / status beacon. */
    @FormUrlEncoded
    @POST("tvbox/heartbeat")
    Call<ApiEnvelope<Object>> heartbeat(@FieldMap Map<String, String> fields);

    /** OTA install-result report. */
    @FormUrlEncoded
    @POST("v2/update/report")
    Call<ApiEnvelope<Object>> reportUpdate(@FieldMap Map<String, String> fields);

    /** Batched event upload. */
    @FormUrlEncoded
    @POST("tvbox/events/batch")
    Call<ApiEnvelope<Object>> eventsBatch(@FieldMap Map<String, String> fields);
}
