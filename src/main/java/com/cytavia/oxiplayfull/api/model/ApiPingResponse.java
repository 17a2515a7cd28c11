/*
 * Gson model for the ping reply; each field stays null when the JSON leaves out its key.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

public class ApiPingResponse {
    @SerializedName("ok")
    public Boolean ok;
    @SerializedName("service")
    public String service;
    @SerializedName("time")
    public String time;
}
