/*
 * Maps the two poll interval keys to boxed Integers, which Gson leaves null when a key is absent.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

/** Poll intervals (seconds). */
public final class PollConfig {
    /**
     * Nothing here rejects zero or negative values, so they reach callers unchanged.
     */
    @SerializedName("normal_seconds") private Integer normalSeconds;
    @SerializedName("error_seconds") private Integer errorSeconds;

    public Integer getNormalSeconds() { return normalSeconds; }
    public Integer getErrorSeconds() { return errorSeconds; }

    public void setNormalSeconds(Integer normalSeconds) { this.normalSeconds = normalSeconds; }
    public void setErrorSeconds(Integer errorSeconds) { this.errorSeconds = errorSeconds; }
}
