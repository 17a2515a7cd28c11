/*
 * Gson model of the no-video recovery settings; each boxed field stays null when its key is
 * missing from the JSON.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRecoveryConfig {
    @SerializedName("no_video_enabled")
    public Boolean noVideoEnabled;
    @SerializedName("no_video_timeout_ms")
    public Long noVideoTimeoutMs;
    @SerializedName("no_video_escalation_enabled")
    public Boolean noVideoEscalationEnabled;
}
