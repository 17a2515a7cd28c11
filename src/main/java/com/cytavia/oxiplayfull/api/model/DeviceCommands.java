/*
 * Gson model of server-issued device commands, mapped from snake_case keys. Every field is boxed,
 * so a key missing from the JSON leaves the field null rather than false or zero.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

public class DeviceCommands {
    @SerializedName("command_version")
    public Integer commandVersion;
    @SerializedName("reboot_device")
    public Boolean rebootDevice;
    @SerializedName("kiosk_enabled")
    public Boolean kioskEnabled;
    @SerializedName("force_home")
    public Boolean forceHome;
    @SerializedName("refresh_offline_scan")
    public Boolean refreshOfflineScan;
    @SerializedName("refresh_hardware")
    public Boolean refreshHardware;
}
