/*
 * Handle the service uses to reach the bound main screen, routing each player change onto the UI
 * thread.
 */
package app.launch;

import androidx.media3.exoplayer.ExoPlayer;

import app.tasks.ActivityRunnable;

import com.cytavia.oxiplayfull.ui.MainActivity;

/**
 * The bound main screen as PlaybackService sees it (its playerAttacher field): the service hands a new or
 * released player to the screen through it.
 */
public final class PlayerAttacher {
    public final MainActivity activity;

    public PlayerAttacher(MainActivity activity) {
        this.activity = activity;
    }

    /** Attaches the player (or null) to the screen's PlayerView on the UI thread. */
    public void attachPlayer(ExoPlayer player) {
        // Kind 12 reaches ActivityRunnable's default branch, which sets the PlayerView's player.
        // runOnUiThread runs the job at once when already on the UI thread.
        activity.runOnUiThread(new ActivityRunnable(activity, 12, player));
    }
}
