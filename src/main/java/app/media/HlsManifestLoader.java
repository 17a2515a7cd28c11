/*
 * Holds the state for reloading an HLS playlist: a base URI, a player whose value is the
 * PlaylistState, and a Loader. requestPlaylist builds a request with pathway and throughput
 * parameters and hands it to the loader with the shared LoaderListener, whose callbacks reach this
 * object through its owner. toLoadResult turns a finished loadable into a PlaylistResult.
 */
package app.media;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import check.FileIO;

import collect.ParamMap;
import collect.Params;

import datasource.RequestSpec;
import datasource.ResponseStats;

import events.PlaylistWatcher;

import factory.HlsConfig;

import holder.Player;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import app.loader.Loader;
import app.loader.UriLoadable;

import media.AppConstants;
import media.EventDispatcher;

import parse.ManifestParser;

import playlist.PlaylistState;

import source.PlaylistBuilder;
import source.PlaylistResult;

public final class HlsManifestLoader {
    public Uri uri;
    public Player player;
    public PlaylistWatcher watcher;
    public SteeringSession session;
    public EventDispatcher eventHandler;
    public Loader loader;
    public boolean prepared;
    public final HlsConfig config;
    public final LoaderListener loaderListener;
    public final EventDispatcher mainHandler;

    public HlsManifestLoader(HlsConfig config) {
        this.config = config;
        // One listener, created with this object as its owner, is reused for every load.
        this.loaderListener = new LoaderListener(0, this);
        Looper looper = AppConstants.currentLooper();
        // Events are dispatched on the looper that is current when the loader is constructed.
        this.mainHandler = new EventDispatcher(new Handler(looper, null));
    }

    /**
     * Copies the task id, request spec and elapsed time, then the final URI, headers and bytes
     * read from the loadable's stats, and the given duration.
     */
    public static PlaylistResult toLoadResult(UriLoadable uriLoadable, long elapsedMs, long durationMs) {
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(uriLoadable.taskId, uriLoadable.spec, elapsedMs);
        ResponseStats stats = uriLoadable.stats;
        playlistBuilder.uri = stats.uri;
        playlistBuilder.headers = stats.headers;
        playlistBuilder.durationMs = durationMs;
        playlistBuilder.bytesRead = stats.bytesRead;
        return new PlaylistResult(playlistBuilder);
    }

    /** Loads the playlist again, passing the current pathway and throughput as query parameters. */
    public final void requestPlaylist() {
        // Requires prepared and a ready playlist state. Both checks run before anything is loaded.
        FileIO.check(this.prepared);
        Uri uri = this.uri;
        Uri.Builder builder = uri.buildUpon();
        Object[] objectArray = new Object[4];
        objectArray[0] = "_HLS_pathway";
        PlaylistState playlistState = (PlaylistState) this.player.value;
        FileIO.check(playlistState.ready);
        String pathway = (String) (objectArray[1] = playlistState.pathway);
        objectArray[2] = "_HLS_throughput";
        String throughput = (String) (objectArray[3] = String.valueOf(playlistState.meter.estimate()));
        Params.checkEntry("_HLS_pathway", pathway);
        Params.checkEntry("_HLS_throughput", throughput);
        ParamMap query = ParamMap.fromArray(2, objectArray, null);
        // The TreeMap sorts by key, so _HLS_pathway is always appended before _HLS_throughput, for
        // example ?_HLS_pathway=p1&_HLS_throughput=1200000.
        for (Map.Entry entry : new TreeMap<>(query).entrySet()) {
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }
        Map map = Collections.emptyMap();
        Uri uri2 = builder.build();
        // The request carries an empty header map.
        RequestSpec requestSpec = new RequestSpec(uri2, 1, null, map, 0L, -1L, null, 0);
        UriLoadable uriLoadable = new UriLoadable(this.config.createDataSource(), requestSpec, 8, new ManifestParser(1));
        Loader loader = this.loader;
        // Completion and errors for this load are delivered to loaderListener.
        loader.start(uriLoadable, this.loaderListener, 0);
    }
}
