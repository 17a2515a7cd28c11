/*
 * Turns each status snapshot from PlaybackService into the main screen's title and player zone.
 * postStatus may be called from any thread; it moves to the UI thread and reads the activity's
 * current service there, so a status that arrives after unbinding or destruction is dropped. While
 * playing, the title is the USB track title or the stream URL. Otherwise it is the no-network
 * text, or the text for the player state.
 */
package handlers;

import android.view.View;

import com.cytavia.oxiplayfull.MainActivity;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.diag.HealthSnapshot;
import com.cytavia.oxiplayfull.service.PlaybackService;

import app.media.scan.PlayerSnapshot;
import app.remote.StatusListener;

/**
 * The root MainActivity's listener on PlaybackService: shows each status the service pushes (the
 * title line, and the TV, radio or local zone with the player on it).
 */
public final class PlaybackListener extends StatusListener {
    /** Text of each PlayerState (in its order) while nothing plays; PLAYING without sound yet is "connecting". */
    private static final int[] STATE_TEXTS = {R.string.status_idle, R.string.status_connecting, R.string.status_connecting,
            R.string.status_recovering, R.string.status_unavailable};

    public final MainActivity screen;

    public PlaybackListener(MainActivity screen) {
        super(null);
        this.screen = screen;
    }

    /** Callable from any thread; the screen is updated on the UI thread. */
    @Override
    public void postStatus(PlayerSnapshot snapshot, boolean networkUp, String url) {
        screen.runOnUiThread(() -> {
            PlaybackService service = screen.playbackService;
            // A null service means the activity is unbound, since PlaybackConnection clears the
            // field on disconnect.
            if (service == null || screen.isDestroyed()) return;
            String title;
            if (snapshot.playing) {
                title = snapshot.usbBackup ? snapshot.usbTrackTitle : url;
            } else if (!networkUp) {
                title = screen.getString(R.string.status_no_network);
            } else {
                // Indexing by ordinal relies on STATE_TEXTS holding one text per PlayerState, in
                // declaration order; a state past its end would throw.
                title = screen.getString(STATE_TEXTS[snapshot.state.ordinal()]);
            }
            screen.titleText.setText(title);
            // The overlay is made visible on every status, whether playing or not.
            screen.overlayView.setVisibility(View.VISIBLE);
            // USB backup plays on the local zone; otherwise the stream's mode (tv or radio) decides.
            HealthSnapshot health = new HealthSnapshot();
            health.state = snapshot.state.name();
            health.mode = snapshot.usbBackup ? "local" : snapshot.mode;
            health.protocolResolved = snapshot.protocol;
            // render gets a fresh HealthSnapshot each time, with only state, mode and protocol
            // filled in.
            screen.playerViews.render(health, service.getEngine().player);
        });
    }
}
