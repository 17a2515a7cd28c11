/*
 * Click handler for the endpoint dialog's settings buttons, with action naming the button: 0
 * network settings, 1 overlay settings, 2 all-files access, and any other value installer mode. A
 * non-null host is cast to MainActivity, so the host must be that activity. A null host, which
 * arises when the dialog's activity is not a TechDialogHost, makes every action only dismiss the
 * dialog. Action 0 opens its screen before dismissing; the other actions dismiss first.
 */
package app.remote;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.media3.ui.PlayerView;

import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import app.accessibility.AppSupport;
import app.config.DeviceIdentity;
import player.ui.KioskController;

public final class DialogActionListener implements View.OnClickListener {

	public final int action;

	public final EndpointDialog dialog;

	public final TechDialogHost host;

	/**
	 * The two-argument form always sets action 0, the network settings button.
	 */
	public DialogActionListener(TechDialogHost hostActivity, EndpointDialog endpointDialog) {
		this.action = 0;
		this.dialog = endpointDialog;
		this.host = hostActivity;
	}

	@Override
	public final void onClick(View view) {
		int i = this.action;
		TechDialogHost hostActivity = this.host;
		EndpointDialog endpointDialog = this.dialog;
		switch (i) {
			case 0:
				if (hostActivity != null) {
					((MainActivity) hostActivity).openNetworkSettings();
				}
				endpointDialog.dismiss();
				return;
			case 1:
				endpointDialog.dismiss();
				if (hostActivity != null) {
					((MainActivity) hostActivity).openOverlaySettings();
					return;
				}
				return;
			case 2:
				endpointDialog.dismiss();
				if (hostActivity != null) {
					MainActivity mainActivity = (MainActivity) hostActivity;
					if (mainActivity.kioskManager != null) {
						// Called before any of the settings intents below is started.
						KioskController.prepareForSettings(mainActivity);
						// On API 30 and up it tries the per-app all-files-access screen, then the
						// general list; if both fail, or on older releases, it falls through to
						// the app details screen.
						if (Build.VERSION.SDK_INT >= 30) {
							try {
								mainActivity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + mainActivity.getPackageName())).addFlags(268435456));
								return;
							} catch (Exception ignored) {
								try {
									mainActivity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(268435456));
									return;
								} catch (Exception ignored2) {
								}
							}
						}
						// fallback: the app's details screen
						try {
							mainActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mainActivity.getPackageName())).addFlags(268435456));
							return;
						} catch (Exception ignored3) {
							return;
						}
					} else {
						R2.g.g("kiosk");
						throw null;
					}
				}
				return;
			default:
				endpointDialog.dismiss();
				if (hostActivity != null) {
					MainActivity mainActivity2 = (MainActivity) hostActivity;
					DeviceIdentity deviceIdentity = mainActivity2.installerWindow;
					if (deviceIdentity != null) {
						// installer mode lasts ten minutes
						long elapsedRealtime = SystemClock.elapsedRealtime() + 600000L;
						deviceIdentity.prefs.edit().putLong("installer_mode_until_elapsed_ms", elapsedRealtime).putInt("installer_mode_boot_count", deviceIdentity.bootCount()).apply();
						boolean z = PlaybackService.running;
						// Playback is stopped before the activity unbinds and detaches the player
						// below.
						AppSupport.stopPlaybackService(mainActivity2);
						if (mainActivity2.kioskManager != null) {
							KioskController.prepareForSettings(mainActivity2);
							// A deliberate unbind does not trigger onServiceDisconnected, so
							// playerAttacher and listener are cleared here by hand first.
							if (mainActivity2.isBound) {
								PlaybackService playbackService = mainActivity2.playbackService;
								if (playbackService != null) {
									playbackService.playerAttacher = null;
								}
								PlaybackService playbackService2 = mainActivity2.playbackService;
								if (playbackService2 != null) {
									StatusListener statusListener = mainActivity2.serviceListener;
									R2.g.e(statusListener, "listener");
									playbackService2.listeners.remove(statusListener);
								}
								try {
									mainActivity2.unbindService(mainActivity2.serviceConnection);
								} catch (Exception ignored4) {
								}
								// Clearing these makes DelayedTask's status loop skip its pushes,
								// so no code keeps using the released service.
								mainActivity2.isBound = false;
								mainActivity2.playbackService = null;
							}
							PlayerView playerView = mainActivity2.playerView;
							if (playerView != null) {
								// The player view is detached before the installer overlay is
								// shown.
								playerView.setPlayer(null);
								mainActivity2.showInstallerOverlay();
								return;
							} else {
								R2.g.g("playerView");
								throw null;
							}
						}
						R2.g.g("kiosk");
						throw null;
					}
					R2.g.g("installerWindow");
					throw null;
				}
				return;
		}
	}

	public DialogActionListener(EndpointDialog endpointDialog, TechDialogHost hostActivity, int i) {
		this.action = i;
		this.dialog = endpointDialog;
		this.host = hostActivity;
	}
}
