/*
 * Gson model of the stream transport reported by the server, mapped from snake_case keys; all five
 * fields are strings and stay null when absent.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

public class DeviceTransport {
    @SerializedName("requested_protocol")
    public String requestedProtocol;
    @SerializedName("resolved_protocol")
    public String resolvedProtocol;
    @SerializedName("scheme")
    public String scheme;
    @SerializedName("url_protocol")
    public String urlProtocol;
    @SerializedName("path_ext")
    public String pathExt;
}
