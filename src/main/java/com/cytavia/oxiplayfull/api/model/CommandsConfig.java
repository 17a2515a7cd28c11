/*
 * Holds the "commands" object of DeviceConfig. Gson maps each JSON key to a boxed field, so a
 * missing key stays null instead of defaulting to false or zero.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

/** Remote command flags. */
public final class CommandsConfig {
    /**
     * Stored as received, with no range or ordering check here.
     */
    @SerializedName("command_version") private Integer commandVersion;
    @SerializedName("refresh_hardware") private Boolean refreshHardware;
    /**
     * Each flag has three states: true, false, or null when the key is absent. Unboxing a null one
     * throws NullPointerException.
     */
    @SerializedName("force_home") private Boolean forceHome;
    @SerializedName("kiosk_enabled") private Boolean kioskEnabled;
    @SerializedName("reboot_device") private Boolean rebootDevice;

    public Integer getCommandVersion() { return commandVersion; }
    public Boolean getRefreshHardware() { return refreshHardware; }
    public Boolean getForceHome() { return forceHome; }
    public Boolean getKioskEnabled() { return kioskEnabled; }
    public Boolean getRebootDevice() { return rebootDevice; }

    public void setCommandVersion(Integer commandVersion) { this.commandVersion = commandVersion; }
    public void setRefreshHardware(Boolean refreshHardware) { this.refreshHardware = refreshHardware; }
    public void setForceHome(Boolean forceHome) { this.forceHome = forceHome; }
    public void setKioskEnabled(Boolean kioskEnabled) { this.kioskEnabled = kioskEnabled; }
    public void setRebootDevice(Boolean rebootDevice) { this.rebootDevice = rebootDevice; }
}
