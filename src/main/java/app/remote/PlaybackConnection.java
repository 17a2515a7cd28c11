/*
 * Binds MainActivity to PlaybackService. On connect it stores the service and marks the activity
 * bound. It then registers the activity's StatusListener, runs an ActivityRunnable with the player
 * on the UI thread, pushes one status at once and installs a PlayerAttacher. On disconnect it
 * removes the attacher and listener and clears the bound state. DialogActionListener's installer
 * branch does the same cleanup by hand when it unbinds on purpose.
 */
package app.remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import app.launch.PlayerAttacher;
import app.playback.callbacks.PlaybackBinder;
import app.tasks.ActivityRunnable;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlaybackConnection implements ServiceConnection {

	public final MainActivity activity;

	public PlaybackConnection(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// A binder of any other type is ignored, and the activity stays unbound.
		PlaybackBinder playbackBinder = iBinder instanceof PlaybackBinder ? (PlaybackBinder) iBinder : null;
		if (playbackBinder != null) {
			MainActivity mainActivity = this.activity;
			PlaybackService playbackService = playbackBinder.service;
			mainActivity.playbackService = playbackService;
			mainActivity.isBound = true;
			StatusListener statusListener = mainActivity.serviceListener;
			playbackService.getClass();
			R2.g.e(statusListener, "listener");
			playbackService.listeners.add(statusListener);
			ExoPlayer player = playbackService.getEngine().player;
			Activity activity = statusListener.activity;
			activity.runOnUiThread(new ActivityRunnable(activity, 12, player));
			// One push right away, so the screen shows the current state before DelayedTask's
			// five-second loop first runs.
			statusListener.postStatus(playbackService.getEngine().snapshot(), playbackService.networkUp, playbackService.streamUrl);
			playbackBinder.service.playerAttacher = new PlayerAttacher(this.activity);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// The service reference is read and cleaned up before it is set to null below; reversing
		// that order would leave the attacher and listener registered on the service.
		PlaybackService playbackService = this.activity.playbackService;
		if (playbackService != null) {
			playbackService.playerAttacher = null;
		}
		MainActivity mainActivity = this.activity;
		PlaybackService playbackService2 = mainActivity.playbackService;
		if (playbackService2 != null) {
			StatusListener statusListener = mainActivity.serviceListener;
			R2.g.e(statusListener, "listener");
			playbackService2.listeners.remove(statusListener);
		}
		MainActivity mainActivity2 = this.activity;
		mainActivity2.playbackService = null;
		mainActivity2.isBound = false;
	}
}
