/*
 * Runnable posted on the activity's mainHandler that does one of three repeating jobs, chosen by
 * action: an installer-mode countdown, a refresh of the dashboard's web-panel hint, or a status
 * push to the bound playback service. Each job reposts this same instance, so one post starts a
 * loop. The countdown and hint loops end only through their own exit branches, which return
 * without reposting. The status loop has no exit branch and reposts itself every five seconds.
 */
package app.remote;

import android.view.View;
import android.widget.TextView;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import app.config.DeviceIdentity;
import app.config.TechSettings;
import app.utils.AppUtils;

public final class DelayedTask implements Runnable {

	/**
	 * Job selector: 0 is the countdown, 1 the dashboard hint, and any other value the status push.
	 */
	public final int action;

	public final MainActivity activity;

	public DelayedTask(MainActivity mainActivity, int i) {
		this.action = i;
		this.activity = mainActivity;
	}

	@Override
	public final void run() {
		int i = this.action;
		MainActivity mainActivity = this.activity;
		switch (i) {
			case 0:
				// installer mode countdown, ticks every second
				DeviceIdentity deviceIdentity = mainActivity.installerWindow;
				if (deviceIdentity != null) {
					// Once the remaining time reaches zero or less, installer mode is exited and
					// the countdown stops, because this branch does not repost.
					long installerModeRemainingMs = deviceIdentity.installerModeRemainingMs();
					if (installerModeRemainingMs <= 0) {
						mainActivity.exitInstallerMode();
						return;
					}
					TextView textView = mainActivity.installerText;
					if (textView != null) {
						// Example: 125000 ms remaining gives 125000/60000 = 2 min and
						// (125000/1000) % 60 = 5 s.
						textView.setText("La transmisión se reanuda sola en " + (installerModeRemainingMs / 60000) + " min " + ((installerModeRemainingMs / 1000) % 60) + " s");
						mainActivity.mainHandler.postDelayed(this, 1000);
						return;
					}
					R2.g.g("installerRemaining");
					throw null;
				}
				R2.g.g("installerWindow");
				throw null;
			case 1:
				// refreshes the web panel hint while the dashboard is shown
				View view = mainActivity.modeDashboard;
				if (view != null) {
					// The hint loop ends as soon as the dashboard's visibility is not 0; nothing
					// reposts it then, so whoever shows the dashboard again must post the task
					// again.
					if (view.getVisibility() == 0) {
						TextView textView2 = (TextView) mainActivity.findViewById(R.id.dash_ip);
						String c = AppUtils.getLocalIpAddress(mainActivity);
						// With no local address found, the hint shows a fixed sample address
						// instead.
						if (c == null) {
							c = "192.168.x.x";
						}
						TechSettings techSettings = mainActivity.techSettings;
						if (techSettings != null) {
							textView2.setText("También puedes configurar desde tu navegador:\nhttp://" + c + ":8080   ·   PIN " + techSettings.getPanelPin());
							mainActivity.mainHandler.postDelayed(this, 5000);
							return;
						}
						R2.g.g("techSettings");
						throw null;
					}
					return;
				}
				R2.g.g("modeDashboard");
				throw null;
			default:
				// periodic status push to the bound service listener
				if (mainActivity.isBound) {
					PlaybackService playbackService = mainActivity.playbackService;
					if (playbackService != null) {
						StatusListener statusListener = mainActivity.serviceListener;
						R2.g.e(statusListener, "listener");
						// Exceptions from the snapshot or the listener are swallowed, so one
						// failed push cannot end the five-second loop.
						try {
							statusListener.postStatus(playbackService.getEngine().snapshot(), playbackService.networkUp, playbackService.streamUrl);
						} catch (Exception ignored) {
						}
					}
				}
				mainActivity.mainHandler.postDelayed(this, 5000);
				return;
		}
	}
}
