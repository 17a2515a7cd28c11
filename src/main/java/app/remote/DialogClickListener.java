/*
 * One OnClickListener class serves several dialog buttons, chosen by action, with target holding
 * whatever that action needs. Action 1 resets the setup on a MainActivity target, action 2 opens
 * the home-app settings from a MainActivity target, and every other value stores a flag in a
 * SharedPreferences target. A target of the wrong type throws ClassCastException on the cast.
 */
package app.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.media3.ui.PlayerView;

import app.accessibility.AppSupport;
import app.config.StreamMode;
import app.config.TechSettings;

import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

/** Button actions of the confirmation dialogs. */
public final class DialogClickListener implements DialogInterface.OnClickListener {

  public final int action;
  public final Object target;

  public DialogClickListener(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface d, int w) {
    switch (action) {
      case 1:
        {
          // Reset the configuration: stop the service, unbind from it and clear the player.
          MainActivity activity = (MainActivity) this.target;
          TechSettings settings = activity.techSettings;
          // The mode is stored as NONE before the service is stopped and unbound.
          settings.setSetupMode(StreamMode.NONE);
          AppSupport.stopPlaybackService(activity);
          // Service links are cleared only while bound; each read checks playbackService for null
          // again.
          if (activity.isBound) {
            PlaybackService service = activity.playbackService;
            if (service != null) {
              service.playerAttacher = null;
            }
            PlaybackService service1 = activity.playbackService;
            if (service1 != null) {
              StatusListener listener = activity.serviceListener;
              service1.listeners.remove(listener);
            }
            try {
              // A failed unbind is ignored, and isBound and playbackService are reset either way.
              activity.unbindService(activity.serviceConnection);
            } catch (Exception e1) {}
            activity.isBound = false;
            activity.playbackService = null;
          }
          PlayerView playerView = activity.playerView;
          // The player is detached even when the activity was not bound.
          playerView.setPlayer(null);
          activity.showDashboard();
          return;
        }
      case 2:
        {
          Context context = (MainActivity) this.target;
          try {
            // If the home-settings screen cannot be started, the home launcher intent is tried; a
            // second failure is ignored.
            context.startActivity(new Intent("android.settings.HOME_SETTINGS").addFlags(268435456));
          } catch (Exception e1) {
            try {
              context.startActivity(new Intent("android.intent.action.MAIN")
                  .addCategory("android.intent.category.HOME").addFlags(268435456));
            } catch (Exception e2) {}
          }
          return;
        }
      default:
        {
          ((SharedPreferences) this.target).edit().putBoolean("home_hint_never", true).apply();
          return;
        }
    }
  }
}
