/*
 * Decides which streaming protocol a URL should be played with, using the URL itself, a protocol
 * hint from the server API and the playback mode. resolve ranks these three sources in that order.
 * It returns a Result holding the normalized hint, the URL-detected protocol, the final protocol,
 * the scheme and a reason code. normalizeProtocolHint maps free-form hints onto a fixed protocol
 * vocabulary.
 */
package com.cytavia.oxiplayfull.player;

import android.net.Uri;

public final class StreamResolver {
    private StreamResolver() {}

    public static final class Result {
        public final String protocolApi;
        public final String protocolFromUrl;
        public final String resolvedProtocol;
        public final String scheme;
        public final String reason;

        public Result(String protocolApi, String protocolFromUrl, String resolvedProtocol, String scheme, String reason) {
            this.protocolApi = protocolApi;
            this.protocolFromUrl = protocolFromUrl;
            this.resolvedProtocol = resolvedProtocol;
            this.scheme = scheme;
            this.reason = reason;
        }
    }

    public static Result resolve(String url, String protocolApi, String mode) {
        String normalizedApi = normalizeProtocolHint(protocolApi);
        Uri uri = Uri.parse(url == null ? "" : url);
        String scheme = safeLower(uri.getScheme());
        String protocolFromUrl = inferFromUri(uri);
        String resolved;
        String reason;

        if (protocolFromUrl != null) {
            resolved = protocolFromUrl;
            reason = "url_detected";
        } else if (!"auto".equals(normalizedApi)) {
            resolved = normalizedApi;
            reason = "api_hint";
        } else if ("radio".equals(safeLower(mode))) {
            resolved = "icecast";
            reason = "mode_default";
        } else {
            resolved = "progressive";
            reason = "fallback";
        }
        return new Result(normalizedApi, protocolFromUrl, resolved, scheme, reason);
    }

    /**
     * Never returns null: a null or blank hint gives "auto", and an unrecognized hint such as
     * "mp4" becomes "progressive", which resolve then treats as an api_hint.
     */
    public static String normalizeProtocolHint(String hint) {
        String v = safeLower(hint);
        switch (v) {
            case "":
            case "unknown":
                return "auto";
            case "auto":
            case "hls":
            case "dash":
            case "srt":
            case "rtmp":
            case "rtmps":
            case "rtsp":
            case "udp":
            case "shoutcast":
            case "icecast":
            case "progressive":
                return v;
            case "m3u8":
                return "hls";
            case "mpd":
                return "dash";
            case "http":
            case "https":
                return "progressive";
            default:
                return "progressive";
        }
    }

    private static String inferFromUri(Uri uri) {
        String scheme = safeLower(uri.getScheme());
        String raw = safeLower(uri.toString());

        if ("srt".equals(scheme)) return "srt";
        if ("rtmp".equals(scheme)) return "rtmp";
        if ("rtmps".equals(scheme)) return "rtmps";
        if ("rtsp".equals(scheme)) return "rtsp";
        if ("udp".equals(scheme)) return "udp";
        if ("icecast".equals(scheme)) return "icecast";
        if ("shoutcast".equals(scheme)) return "shoutcast";
        if ("hls".equals(scheme)) return "hls";
        if ("dash".equals(scheme)) return "dash";

        // This is a substring match on the whole lowercased URL, so ".m3u8" inside a query string
        // also counts. HLS is checked before DASH.
        if (raw.contains(".m3u8")) return "hls";
        if (raw.contains(".mpd")) return "dash";
        if ("http".equals(scheme) || "https".equals(scheme)) return "progressive";
        return null;
    }

    /**
     * Trims as well as lowercases, so " HLS " matches "hls".
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }
}
