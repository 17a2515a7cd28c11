/*
 * Holds the data payload of the updateVersions call: fields under the same keys as the request's
 * device_id, abi and current_version_code, plus the versions list and a count.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** `data` of v2/update/versions: the roll-out list. */
public final class UpdateVersionsData {
    @SerializedName("device_id") private Integer deviceId;
    @SerializedName("abi") private String abi;
    @SerializedName("current_version_code") private Integer currentVersionCode;
    /**
     * Gson builds the UpdateVersionItem elements; the list is null when the key is absent, not
     * empty.
     */
    @SerializedName("versions") private List<UpdateVersionItem> versions;
    /**
     * Read separately from the list, and nothing here keeps it equal to versions.size().
     */
    @SerializedName("count") private Integer count;

    public Integer getDeviceId() { return deviceId; }
    public String getAbi() { return abi; }
    public Integer getCurrentVersionCode() { return currentVersionCode; }
    public List<UpdateVersionItem> getVersions() { return versions; }
    public Integer getCount() { return count; }

    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }
    public void setAbi(String abi) { this.abi = abi; }
    public void setCurrentVersionCode(Integer currentVersionCode) { this.currentVersionCode = currentVersionCode; }
    public void setVersions(List<UpdateVersionItem> versions) { this.versions = versions; }
    public void setCount(Integer count) { this.count = count; }
}
