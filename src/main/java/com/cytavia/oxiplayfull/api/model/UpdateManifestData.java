/*
 * Gson model of an app update manifest: release and version identity, target ABI, APK location
 * with its apk_sha256 string, size, notes, and the force, minimum-version and rollout rules. Every
 * field is boxed and stays null when its key is missing, so callers must null-check a field before
 * unboxing it.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateManifestData {
    @SerializedName("release_id")
    public Integer releaseId;
    @SerializedName("version_code")
    public Integer versionCode;
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("abi")
    public String abi;
    @SerializedName("apk_url")
    public String apkUrl;
    @SerializedName("apk_sha256")
    public String apkSha256;
    @SerializedName("size_bytes")
    public Long sizeBytes;
    @SerializedName("notes")
    public String notes;
    @SerializedName("force_update")
    public Boolean forceUpdate;
    @SerializedName("min_supported_version_code")
    public Integer minSupportedVersionCode;
    @SerializedName("rollout_percent")
    public Integer rolloutPercent;
}
