/*
 * Wraps every panel response in the same status fields plus an endpoint-specific payload, which
 * Gson fills by the @SerializedName keys. The concrete T comes from the Retrofit return types in
 * PanelApi, such as ApiEnvelope<TvboxCheckData> for check.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Uniform panel envelope: { ok, code, message, status, request_id, data }.
 * T is the endpoint-specific `data` payload.
 *
 * Fields are nullable — treat null as absent.
 */
public final class ApiEnvelope<T> {
    /**
     * Boxed Boolean, so a response without "ok" leaves null rather than false; test for null
     * before unboxing.
     */
    @SerializedName("ok") private Boolean ok;
    @SerializedName("code") private String code;
    @SerializedName("message") private String message;
    @SerializedName("status") private String status;
    @SerializedName("request_id") private String requestId;
    @SerializedName("data") private T data;

    public Boolean getOk() { return ok; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
    public String getStatus() { return status; }
    public String getRequestId() { return requestId; }
    public T getData() { return data; }

    public void setOk(Boolean ok) { this.ok = ok; }
    public void setCode(String code) { this.code = code; }
    public void setMessage(String message) { this.message = message; }
    public void setStatus(String status) { this.status = status; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public void setData(T data) { this.data = data; }
}
