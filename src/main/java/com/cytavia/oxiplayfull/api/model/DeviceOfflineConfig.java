/*
 * Gson model of the server's offline playback settings, mapped from snake_case keys. Fields are
 * boxed and read null when their key is absent, and each allowed-extension list arrives as a
 * single string that is not split here.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

public class DeviceOfflineConfig {
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("scan_usb_first")
    public Boolean scanUsbFirst;
    @SerializedName("allowed_video_ext")
    public String allowedVideoExt;
    @SerializedName("allowed_audio_ext")
    public String allowedAudioExt;
    @SerializedName("min_file_mb")
    public Integer minFileMb;
    @SerializedName("allow_internal_fallback")
    public Boolean allowInternalFallback;
    @SerializedName("media_mode")
    public String mediaMode;
}
