/*
 * Describes one entry of the versions list in UpdateVersionsData: version identity, APK location,
 * a SHA-256 string, the size and release metadata. Gson maps each field from its JSON key.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

/** One roll-out entry. */
public final class UpdateVersionItem {
    @SerializedName("version_name") private String versionName;
    /**
     * Integer, so a missing version_code is null rather than 0.
     */
    @SerializedName("version_code") private Integer versionCode;
    @SerializedName("apk_url") private String apkUrl;
    @SerializedName("relation") private String relation;
    @SerializedName("is_active") private Boolean isActive;
    @SerializedName("notes") private String notes;
    @SerializedName("apk_sha256") private String apkSha256;
    /**
     * Long, so sizes above 2147483647 bytes fit without overflow; null when absent.
     */
    @SerializedName("size_bytes") private Long sizeBytes;
    @SerializedName("release_id") private Integer releaseId;

    public String getVersionName() { return versionName; }
    public Integer getVersionCode() { return versionCode; }
    public String getApkUrl() { return apkUrl; }
    public String getRelation() { return relation; }
    /**
     * Gson binds "is_active" through the field, not this getter, so the names isActive() and
     * setActive() do not affect mapping. The getter returns a boxed Boolean that can be null.
     */
    public Boolean isActive() { return isActive; }
    public String getNotes() { return notes; }
    public String getApkSha256() { return apkSha256; }
    public Long getSizeBytes() { return sizeBytes; }
    public Integer getReleaseId() { return releaseId; }

    public void setVersionName(String versionName) { this.versionName = versionName; }
    public void setVersionCode(Integer versionCode) { this.versionCode = versionCode; }
    public void setApkUrl(String apkUrl) { this.apkUrl = apkUrl; }
    public void setRelation(String relation) { this.relation = relation; }
    public void setActive(Boolean active) { isActive = active; }
    public void setNotes(String notes) { this.notes = notes; }
    public void setApkSha256(String apkSha256) { this.apkSha256 = apkSha256; }
    public void setSizeBytes(Long sizeBytes) { this.sizeBytes = sizeBytes; }
    public void setReleaseId(Integer releaseId) { this.releaseId = releaseId; }
}
