/*
 * Shows one of three screens, TV, radio or local, for the render mode resolved from each health
 * snapshot, and binds the player to the matching PlayerView. render is the entry point: it
 * switches screen visibility on a mode change, then calls attachPlayer. attachPlayer does nothing
 * unless the mode, the player instance or the snapshot's reattach token changed. The player goes
 * to one view at most, and radio mode gives it to neither.
 */
package com.cytavia.oxiplayfull.ui.controller;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.cytavia.oxiplayfull.diag.HealthSnapshot;
import com.cytavia.oxiplayfull.domain.usecase.ResolveRenderModeUseCase;
import com.cytavia.oxiplayfull.ui.model.RenderMode;

public class PlaybackUiCoordinator {
    private final View screenTv;
    private final View screenRadio;
    private final View screenLocal;
    private final PlayerView tvPlayerView;
    private final PlayerView localPlayerView;
    private final ResolveRenderModeUseCase resolveRenderModeUseCase;

    /**
     * currentMode drives visibility, while lastAttachedMode and lastAttachedPlayer record what the
     * views were last bound to so repeat renders can be skipped.
     */
    private RenderMode currentMode;
    private RenderMode lastAttachedMode;
    private ExoPlayer lastAttachedPlayer;
    private int lastReattachToken;

    public PlaybackUiCoordinator(View screenTv,
                                 View screenRadio,
                                 View screenLocal,
                                 PlayerView tvPlayerView,
                                 PlayerView localPlayerView) {
        this.screenTv = screenTv;
        this.screenRadio = screenRadio;
        this.screenLocal = screenLocal;
        this.tvPlayerView = tvPlayerView;
        this.localPlayerView = localPlayerView;
        this.resolveRenderModeUseCase = new ResolveRenderModeUseCase();
        this.currentMode = RenderMode.TV;
        this.lastAttachedMode = null;
        this.lastAttachedPlayer = null;
        // Because lastAttachedMode starts null, the first render always attaches.
        this.lastReattachToken = -1;

        this.tvPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        this.localPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The screens start as the current mode shows them (the layout, shared with another
        // screen, starts them all hidden).
        switchMode(currentMode);
    }

    public void render(HealthSnapshot snapshot, ExoPlayer player) {
        RenderMode nextMode = resolveRenderModeUseCase.resolve(snapshot);
        boolean modeChanged = nextMode != currentMode;
        if (modeChanged) {
            currentMode = nextMode;
            switchMode(currentMode);
        }

        // A new reattach token forces the player surface to be detached and attached again.
        boolean reattachToken = snapshot.videoReattachToken != lastReattachToken;
        lastReattachToken = snapshot.videoReattachToken;
        attachPlayer(currentMode, player, modeChanged || reattachToken);
    }

    private void switchMode(RenderMode mode) {
        screenTv.setVisibility(mode == RenderMode.TV ? View.VISIBLE : View.GONE);
        screenRadio.setVisibility(mode == RenderMode.RADIO ? View.VISIBLE : View.GONE);
        screenLocal.setVisibility(mode == RenderMode.LOCAL ? View.VISIBLE : View.GONE);
    }

    private void attachPlayer(RenderMode mode, ExoPlayer player, boolean forceReattach) {
        boolean playerChanged = player != lastAttachedPlayer;
        boolean modeChanged = mode != lastAttachedMode;
        boolean shouldAttach = forceReattach || playerChanged || modeChanged;
        if (!shouldAttach) {
            return;
        }

        if (mode == RenderMode.TV) {
            // Setting null first makes the view unbind and bind again even when it already held
            // this player.
            if (forceReattach) {
                tvPlayerView.setPlayer(null);
            }
            tvPlayerView.setPlayer(player);
            // The other view is cleared so the video goes to one surface only.
            localPlayerView.setPlayer(null);
        } else if (mode == RenderMode.LOCAL) {
            if (forceReattach) {
                localPlayerView.setPlayer(null);
            }
            localPlayerView.setPlayer(player);
            tvPlayerView.setPlayer(null);
        } else {
            tvPlayerView.setPlayer(null);
            localPlayerView.setPlayer(null);
        }

        lastAttachedMode = mode;
        // Radio records no player, matching that neither view holds one.
        lastAttachedPlayer = mode == RenderMode.RADIO ? null : player;
    }
}
