/*
 * Immutable record of how a stream was resolved and built: its URI, mode, normalized hint,
 * URL-detected and final protocol, scheme, live flag, source factory label and reason code.
 */
package com.cytavia.oxiplayfull.player;

import android.net.Uri;

public class StreamSpec {
    public final Uri uri;
    public final String mode;
    public final String protocolApi;
    /**
     * Null when the URL alone did not reveal a protocol.
     */
    public final String protocolUrl;
    public final String resolvedProtocol;
    public final String scheme;
    public final boolean isLive;
    public final String sourceFactory;
    public final String reason;

    public StreamSpec(Uri uri, String mode, String protocolApi, String protocolUrl,
                      String resolvedProtocol, String scheme, boolean isLive,
                      String sourceFactory, String reason) {
        this.uri = uri;
        this.mode = mode;
        this.protocolApi = protocolApi;
        this.protocolUrl = protocolUrl;
        this.resolvedProtocol = resolvedProtocol;
        this.scheme = scheme;
        this.isLive = isLive;
        this.sourceFactory = sourceFactory;
        this.reason = reason;
    }

    public String signature() {
        return resolvedProtocol + "|" + sourceFactory + "|" + uri;
    }
}
