/*
 * Handles the pick in the TV-or-radio list shown after a manual URL passes validation. It saves
 * the trimmed URL and the chosen kind in settings and sets the setup mode to MANUAL. It then hides
 * the dashboard and either gives the URL to the bound service or starts playback. The home hint
 * appears only if the dashboard was visible when the pick was made.
 */
package app.remote;

import android.content.DialogInterface;
import android.view.View;

import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import app.config.StreamMode;
import app.config.TechSettings;

import kotlin.text.StringsKt;

public final class ManualStreamListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	public final String url;

	public ManualStreamListener(MainActivity mainActivity, String str) {
		this.activity = mainActivity;
		this.url = str;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		String str;
		// item 1 is radio, any other item is tv
		if (i == 1) {
			str = "radio";
		} else {
			str = "tv";
		}
		MainActivity mainActivity = this.activity;
		String str2 = this.url;
		TechSettings techSettings = mainActivity.techSettings;
		if (techSettings != null) {
			techSettings.prefs.edit().putString("manual_url", StringsKt.trim(str2).toString()).apply();
			TechSettings techSettings2 = mainActivity.techSettings;
			if (techSettings2 != null) {
				techSettings2.prefs.edit().putString("manual_stream_mode", str).apply();
				TechSettings techSettings3 = mainActivity.techSettings;
				if (techSettings3 != null) {
					techSettings3.setSetupMode(StreamMode.MANUAL);
					View view = mainActivity.modeDashboard;
					if (view != null) {
						// Visibility is read before the dashboard is hidden, since afterwards
						// there would be no way to tell whether it had been showing.
						boolean z2 = view.getVisibility() == 0;
						View view2 = mainActivity.modeDashboard;
						if (view2 != null) {
							view2.setVisibility(8);
							// When not bound, startPlayback runs instead of setManualUrl.
							if (mainActivity.isBound) {
								PlaybackService playbackService = mainActivity.playbackService;
								if (playbackService != null) {
									playbackService.setManualUrl(str2, str);
								}
							} else {
								mainActivity.startPlayback();
							}
							if (z2) {
								mainActivity.showHomeHintIfNeeded();
								return;
							}
							return;
						}
						R2.g.g("modeDashboard");
						throw null;
					}
					R2.g.g("modeDashboard");
					throw null;
				}
				R2.g.g("techSettings");
				throw null;
			}
			R2.g.g("techSettings");
			throw null;
		}
		R2.g.g("techSettings");
		throw null;
	}
}
