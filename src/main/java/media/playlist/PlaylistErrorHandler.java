/*
 * Decides how to react when a playlist load fails. It counts which variant URLs and variant
 * entries are currently excluded, then hands those counts and the error to FallbackSelector. The
 * chosen exclusion is applied either to the whole live snapshot or to the failed URL. Returning
 * false leaves the error unhandled here, and release detaches the handler from the tracker's
 * listeners.
 */
package media.playlist;

import upstream.LoadError;

import com.google.common.collect.ImmutableList;

import android.net.Uri;
import android.os.SystemClock;

import loader.PlaylistCounts;

import fallback.Fallback;

import snapshot.PlaylistSnapshot;

import selection.FallbackSelector;

public final class PlaylistErrorHandler implements PlaylistListener {

    public final PlaylistTracker tracker;

    public PlaylistErrorHandler(PlaylistTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void release() {
        tracker.listeners.remove(this);
    }

    @Override
    public final boolean onPlaylistError(Uri loadedUrl, LoadError loadError, boolean isFallbackAllowed) {
        // Nothing is handled while the tracker holds a primaryPlaylist.
        if (tracker.primaryPlaylist != null) return false;

        PlaylistSnapshot snapshot = tracker.snapshot;
        boolean isLivePlaylist = snapshot != null && snapshot.live;
        long now = SystemClock.elapsedRealtime();
        PlaylistBundle loadedBundle = tracker.bundles.get(loadedUrl);
        // A URL with no bundle is not handled here.
        if (loadedBundle == null) return false;
        VariantInfo variantPlaylist = loadedBundle.playlist;

        int totalVariants = variantPlaylist.variants.size();
        int blacklistedVariants = 0;
        for (Uri variant : ImmutableList.copyOf(variantPlaylist.variants.values())) {
            if (tracker.isBlacklisted(variant, now)) blacklistedVariants++;
        }

        int totalAudioOnly = tracker.variantInfos.size();
        int blacklistedAudioOnly = 0;
        for (VariantInfo info : tracker.variantInfos) {
            // Live snapshots check each entry by its URL; other playlists check the entry itself.
            boolean wasBlacklisted =
                    isLivePlaylist
                            ? tracker.isBlacklisted(info.url(), now)
                            : tracker.isVariantBlacklisted(info, now);
            if (wasBlacklisted) blacklistedAudioOnly++;
        }

        // For example, 4 variants with 1 excluded and 2 entries with none excluded give
        // PlaylistCounts(live, 4, 1, 2, 0).
        PlaylistCounts playlistCounts =
                new PlaylistCounts(
                        isLivePlaylist,
                        totalVariants,
                        blacklistedVariants,
                        totalAudioOnly,
                        blacklistedAudioOnly);

        Fallback fallback = FallbackSelector.selectFallback(playlistCounts, loadError);
        if (fallback == null) return false;

        long exclusionDurationMs = fallback.exclusionDurationMs;
        // A type 1 fallback on a live snapshot excludes the snapshot for the given duration
        // instead of the single URL.
        if (isLivePlaylist && fallback.type == 1) {
            return tracker.snapshot.blacklistFor(exclusionDurationMs);
        }
        // The bundle is looked up again and null-checked before the failed URL is excluded, and
        // the result of blacklistVariant becomes the return value.
        PlaylistBundle candidatePlaylistBundle = tracker.bundles.get(loadedUrl);
        return candidatePlaylistBundle != null
                && PlaylistBundle.blacklistVariant(
                        candidatePlaylistBundle, loadedUrl, exclusionDurationMs, null);
    }
}
