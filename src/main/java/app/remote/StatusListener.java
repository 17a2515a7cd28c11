/*
 * Forwards status from the playback service to MainActivity by posting a UiRefreshTask with the
 * snapshot, network flag and service code through runOnUiThread, so postStatus can be called from
 * any thread.
 */
package app.remote;

import com.cytavia.oxiplayfull.ui.MainActivity;

import app.media.scan.PlayerSnapshot;
import app.media.scan.UiRefreshTask;

public class StatusListener {

	public final MainActivity activity;

	public StatusListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	public void postStatus(PlayerSnapshot playerSnapshot, boolean z, String serviceCode) {
		R2.g.e(serviceCode, "serviceCode");
		MainActivity mainActivity = this.activity;
		mainActivity.runOnUiThread(new UiRefreshTask(mainActivity, playerSnapshot, z, serviceCode));
	}
}
