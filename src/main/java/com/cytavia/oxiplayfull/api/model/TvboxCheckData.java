/*
 * Gson fills this from the envelope's data for the check call. It carries the server-side serial,
 * the DeviceConfig block and the trial bounds.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

/** `data` payload of tvbox/check. */
public final class TvboxCheckData {
    @SerializedName("serial") private String serial;
    @SerializedName("config") private DeviceConfig config;
    /**
     * Timestamps stay as raw strings; no parsing or format check happens here.
     */
    @SerializedName("trial_started_at") private String trialStartedAt;
    @SerializedName("trial_ends_at") private String trialEndsAt;
    /**
     * The JSON key device_id is read into an Integer named deviceInternalId, unlike the String
     * device_id field that the check request sends.
     */
    @SerializedName("device_id") private Integer deviceInternalId;

    public String getSerial() { return serial; }
    public DeviceConfig getConfig() { return config; }
    public String getTrialStartedAt() { return trialStartedAt; }
    public String getTrialEndsAt() { return trialEndsAt; }
    public Integer getDeviceInternalId() { return deviceInternalId; }

    public void setSerial(String serial) { this.serial = serial; }
    public void setConfig(DeviceConfig config) { this.config = config; }
    public void setTrialStartedAt(String trialStartedAt) { this.trialStartedAt = trialStartedAt; }
    public void setTrialEndsAt(String trialEndsAt) { this.trialEndsAt = trialEndsAt; }
    public void setDeviceInternalId(Integer deviceInternalId) { this.deviceInternalId = deviceInternalId; }
}
