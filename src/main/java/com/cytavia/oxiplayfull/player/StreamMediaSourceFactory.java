/*
 * Turns a stream URL into a Media3 MediaSource plus a StreamSpec that records how it was chosen.
 * build asks StreamResolver for a protocol and combines it with Media3's own content-type guess
 * from the URI. It then picks an HLS, DASH, SRT, UDP or generic progressive source. The HTTP-based
 * sources share one DefaultHttpDataSource setup, and HLS and DASH also share the retry policy
 * below, which gives them more attempts and a capped back-off for 404s.
 */
package com.cytavia.oxiplayfull.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.UdpDataSource;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import com.cytavia.oxiplayfull.player.srt.SrtDataSource;

public class StreamMediaSourceFactory {
    private final Context context;
    /**
     * One stateless policy instance serves every HLS and DASH source this factory builds; the
     * other branches keep Media3's own error handling.
     */
    private final LiveLoadErrorHandlingPolicy loadErrorPolicy = new LiveLoadErrorHandlingPolicy();

    /**
     * Pairs the built source with its spec so callers can log or compare how the source was
     * chosen.
     */
    public static final class BuildResult {
        public final MediaSource mediaSource;
        public final StreamSpec spec;

        public BuildResult(MediaSource mediaSource, StreamSpec spec) {
            this.mediaSource = mediaSource;
            this.spec = spec;
        }
    }

    public StreamMediaSourceFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public BuildResult build(String url, String apiProtocol, String mode) {
        Uri uri = Uri.parse(url);
        // The resolution drives the branch choice below and fills most of the spec.
        StreamResolver.Result resolution = StreamResolver.resolve(url, apiProtocol, mode);

        int contentType = Util.inferContentType(uri);
        MediaSource mediaSource;
        String sourceFactory;

        // Connect and read each time out after 15 seconds, and cross-protocol redirects let an
        // http URL redirect to https or the reverse.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, "OxiPlayFull"))
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true);

        // DefaultDataSource wraps the HTTP factory so that file, asset and content URIs also work
        // in the HLS, DASH and progressive branches.
        DefaultDataSource.Factory defaultFactory = new DefaultDataSource.Factory(context, httpFactory);

        // The content-type check is ORed in, so a URI whose path Media3 reads as HLS takes this
        // branch even when the resolver chose another protocol. HLS is tested before DASH.
        if ("hls".equals(resolution.resolvedProtocol) || contentType == C.CONTENT_TYPE_HLS) {
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(defaultFactory)
                    .setLoadErrorHandlingPolicy(loadErrorPolicy);
            mediaSource = hlsFactory.createMediaSource(MediaItem.fromUri(uri));
            sourceFactory = "hls_media_source";
        } else if ("dash".equals(resolution.resolvedProtocol) || contentType == C.CONTENT_TYPE_DASH) {
            DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(defaultFactory)
                    .setLoadErrorHandlingPolicy(loadErrorPolicy);
            mediaSource = dashFactory.createMediaSource(MediaItem.fromUri(uri));
            sourceFactory = "dash_media_source";
        } else if ("srt".equals(resolution.resolvedProtocol)) {
            // Accepting non-IDR keyframes lets playback start on a stream joined mid-way. The
            // 282000-byte timestamp search window equals 1500 TS packets of 188 bytes.
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                    .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
                    .setTsExtractorTimestampSearchBytes(282000);
            mediaSource = new ProgressiveMediaSource.Factory(new SrtDataSource.Factory(), extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
            sourceFactory = "srt_progressive_source";
        } else if ("udp".equals(resolution.resolvedProtocol)) {
            // UDP packets are read directly, so the HTTP factory, its timeouts and the retry
            // policy do not apply.
            DataSource.Factory udpFactory = UdpDataSource::new;
            mediaSource = new ProgressiveMediaSource.Factory(udpFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
            sourceFactory = "udp_progressive_source";
        } else {
            // rtmp, rtsp, icecast, shoutcast and progressive all land here and go through
            // DefaultDataSource, so whether they play depends on which URIs that source accepts.
            mediaSource = new ProgressiveMediaSource.Factory(defaultFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
            sourceFactory = "progressive_source";
        }

        // A null or blank mode becomes "tv"; any other mode is trimmed and lowercased.
        StreamSpec spec = new StreamSpec(
                uri,
                (mode == null || mode.trim().isEmpty()) ? "tv" : mode.trim().toLowerCase(),
                resolution.protocolApi,
                resolution.protocolFromUrl,
                resolution.resolvedProtocol,
                resolution.scheme,
                isLikelyLive(resolution.resolvedProtocol),
                sourceFactory,
                resolution.reason
        );
        return new BuildResult(mediaSource, spec);
    }

    /**
     * Only these protocols mark a spec live, so progressive, icecast and shoutcast yield false.
     */
    private boolean isLikelyLive(String protocol) {
        return "hls".equals(protocol)
                || "dash".equals(protocol)
                || "srt".equals(protocol)
                || "rtsp".equals(protocol)
                || "rtmp".equals(protocol)
                || "rtmps".equals(protocol)
                || "udp".equals(protocol);
    }

    /**
     * Raises the minimum retry counts and gives HTTP 404 responses a linear, capped back-off.
     */
    private static final class LiveLoadErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {
        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            // Manifests are retried at least 8 times and media chunks at least 12 times before the
            // error surfaces; other data types keep the default count.
            if (dataType == C.DATA_TYPE_MANIFEST) {
                return 8;
            }
            if (dataType == C.DATA_TYPE_MEDIA) {
                return 12;
            }
            return super.getMinimumLoadableRetryCount(dataType);
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException ice =
                        (HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception;
                if (ice.responseCode == 404) {
                    long base = 1_200L;
                    long growth = 700L;
                    long attempt = loadErrorInfo.errorCount - 1;
                    // The delay starts at 1200 ms and grows 700 ms per earlier error, capped at
                    // 6000 ms. An errorCount of 1 gives 1200 and 3 gives 2600, while 8 would give
                    // 6100 and is capped to 6000.
                    long delay = Math.min(6_000L, attempt * growth + base);
                    return delay;
                }
            }
            // Any failure other than a 404 keeps the default policy's retry decision.
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }
}
