package com.cytavia.oxiplayfull.api;

import W2.K_2;

import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.TvboxCheckData;
import com.cytavia.oxiplayfull.api.model.UpdateVersionsData;

import j3.c_2;
import j3.d_2;
import j3.e_2;
import j3.f;
import j3.o_2;
import j3.w_2;
import j3.y_2;

import java.util.Map;

/**
 * Endpoints HTTP del servidor.
 */
public interface ServerApi {

    /**
     * Consultar las versiones disponibles para este dispositivo y ABI.
     */
    @e_2
    @o_2("v2/update/versions")
    h3.e_2<ApiEnvelope<UpdateVersionsData>> updateVersions(
        @c_2("device_id") String deviceId,
        @c_2("abi") String abi,
        @c_2("current_version_code") int versionCode
    );

    /**
     * Check-in del dispositivo con sus datos de identificación.
     */
    @e_2
    @o_2("tvbox/check")
    h3.e_2<ApiEnvelope<TvboxCheckData>> checkTvbox(
        @c_2("device_id") String deviceId,
        @c_2("device_name") String deviceName,
        @c_2("kind") String kind,
        @c_2("app_version") String appVersion,
        @c_2("platform") String platform,
        @c_2("model") String model,
        @c_2("brand") String brand,
        @c_2("manufacturer") String manufacturer,
        @c_2("sdk_int") int sdkInt
    );

    /**
     * Latido (heartbeat) del dispositivo.
     */
    @e_2
    @o_2("tvbox/heartbeat")
    h3.e_2<ApiEnvelope<Object>> heartbeatTvbox(
        @d_2 Map<String, String> body
    );

    /**
     * Enviar un lote de eventos.
     */
    @e_2
    @o_2("tvbox/events/batch")
    h3.e_2<ApiEnvelope<Object>> eventsBatchTvbox(
        @d_2 Map<String, String> body
    );

    /**
     * Reportar el resultado de una actualización.
     */
    @e_2
    @o_2("v2/update/report")
    h3.e_2<ApiEnvelope<Object>> reportUpdate(
        @d_2 Map<String, String> body
    );

    /**
     * Enviar datos de hardware del dispositivo.
     */
    @e_2
    @o_2("tvbox/hardware")
    h3.e_2<K_2> hardwareTvbox(
        @d_2 Map<String, String> body
    );

    /**
     * Descarga en streaming del APK desde la URL indicada.
     */
    @w_2
    @f
    h3.e_2<K_2> downloadApk(@y_2 String apkUrl);
}
