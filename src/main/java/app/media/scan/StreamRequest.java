/*
 * Describes one stream to play as a final triple of url, protocol and mode. It supports value
 * equality, a pipe-joined key and a radio check on the mode.
 */
package app.media.scan;

import hash.HashUtil;

import java.util.Objects;

/**
 * equals and hashCode both cover url, protocol and mode, so requests that differ in any one field
 * are distinct keys. A null url or mode hashes as 0.
 */
public final class StreamRequest {
    public final String url;
    public final String protocol;
    public final String mode;

    public StreamRequest(String url, String protocol, String mode) {
        R2.g.e(protocol, "protocol");
        this.url = url;
        this.protocol = protocol;
        this.mode = mode;
    }

    /**
     * Fields are joined as protocol, mode, then url, so ("u", "hls", "tv") gives "hls|tv|u"; a
     * null url or mode appears as "null".
     */
    public final String toKey() {
        return protocol + "|" + mode + "|" + url;
    }

    public final boolean isRadio() {
        return R2.g.a(this.mode, "radio");
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StreamRequest)) return false;
        StreamRequest that = (StreamRequest) other;
        String otherUrl = that.url;

        if (!R2.g.a(this.url, otherUrl)) return false;

        String thisProto = this.protocol;
        if (!R2.g.a(thisProto, that.protocol)) return false;

        String thisMode = this.mode;
        return R2.g.a(thisMode, that.mode);
    }

    @Override
    public final int hashCode() {
        int hash = Objects.hashCode(this.url);
        // Multiplies the url hash by 31 before the protocol is mixed in, so swapping field values
        // changes the result.
        hash = hash * 31;
        hash = HashUtil.hashCombine(hash, 31, this.protocol);
        // The mode hash is added last without another multiplier.
        int mixed = hash + Objects.hashCode(this.mode);
        return mixed;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StreamRequest(url=").append(this.url).append(", protocol=").append(this.protocol)
                       .append(", mode=").append(this.mode).append(")");
        return sb.toString();
    }
}
