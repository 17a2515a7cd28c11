/*
 * Technician dialog that shows player status and edits the API base URL. It also has buttons that
 * open system settings, check for updates, start installer mode or close the menu. onCreateDialog
 * inflates the layout and fills the status line from the bound playback service. It then loads the
 * current endpoint into the input and gives each button a listener holding this dialog. Those
 * listeners report through the result view, which is set only in onCreateDialog, so they depend on
 * the dialog having been created first.
 */
package app.remote;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import app.config.ApiEndpointStore;
import app.config.TechSettings;
import app.media.scan.PlayerSnapshot;

import java.util.Locale;

public final class EndpointDialog extends DialogFragment {
	/**
	 * Message line written by UrlButtonListener, UpdateButtonListener and setResult; null until
	 * onCreateDialog assigns it.
	 */
	public TextView result;

	/**
	 * Writes str only while the fragment is attached, so a callback arriving after the dialog has
	 * gone away changes nothing.
	 */
	public static final void setResult(EndpointDialog endpointDialog, String str) {
		if (endpointDialog.isAdded()) {
			TextView textView = endpointDialog.result;
			if (textView != null) {
				textView.setText(str);
			} else {
				R2.g.g("result");
				throw null;
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_endpoint, null);
		FragmentActivity hostActivity = getActivity();
		TechDialogHost info;
		// With a host that is not a TechDialogHost the status line stays empty and the settings
		// buttons only dismiss.
		if (hostActivity instanceof TechDialogHost) {
			info = (TechDialogHost) hostActivity;
		} else {
			info = null;
		}
		TextView textView = (TextView) view.findViewById(R.id.ipInfo);
		View findViewById = view.findViewById(R.id.result);
		R2.g.d(findViewById, "findViewById(...)");
		result = (TextView) findViewById;
		EditText inputEndpoint = (EditText) view.findViewById(R.id.inputEndpoint);
		ApiEndpointStore apiEndpointStore = new ApiEndpointStore(requireContext());
		String str = "";
		String status;
		if (info != null) {
			PlaybackService playbackService = ((MainActivity) info).playbackService;
			if (playbackService != null) {
				PlayerSnapshot snapshot = playbackService.getEngine().snapshot();
				TechSettings techSettings = playbackService.techSettings;
				if (techSettings == null) {
					R2.g.g("techSettings");
					throw null;
				}
				// The mode name is lower-cased with Locale.ROOT, so the text does not vary with
				// the device language.
				String str2 = techSettings.getSetupMode().name().toLowerCase(Locale.ROOT);
				R2.g.d(str2, "toLowerCase(...)");
				String deviceId = playbackService.deviceId;
				status = "estado=" + snapshot.state + " proto=" + snapshot.protocol + " err=" + snapshot.lastErrorCode + " modo=" + str2 + " dev=" + deviceId;
				if (status == null) {
					status = "servicio desconectado";
				}
			} else {
				// A host with no bound service shows "servicio desconectado".
				status = "servicio desconectado";
			}
		} else {
			status = "";
		}
		textView.setText(status);
		// A non-empty saved override is shown as is; an empty or missing one shows the store's
		// base URL instead.
		String str3 = apiEndpointStore.prefs.getString("base_url_override", "");
		if (str3 != null) {
			str = str3;
		}
		inputEndpoint.setText(str.length() == 0 ? apiEndpointStore.getBaseUrl() : str);

		((Button) view.findViewById(R.id.btnGuardarEndpoint)).setOnClickListener(new UrlButtonListener(inputEndpoint, apiEndpointStore, this));
		((Button) view.findViewById(R.id.btnProduccion)).setOnClickListener(new UrlButtonListener(apiEndpointStore, this, inputEndpoint));
		((Button) view.findViewById(R.id.btnActualizar)).setOnClickListener(new UpdateButtonListener(this, 0));
		((Button) view.findViewById(R.id.btnNetworkSettings)).setOnClickListener(new DialogActionListener(info, this));
		((Button) view.findViewById(R.id.btnOverlaySettings)).setOnClickListener(new DialogActionListener(this, info, 1));
		((Button) view.findViewById(R.id.btnKioskSettings)).setOnClickListener(new DialogActionListener(this, info, 2));
		((Button) view.findViewById(R.id.btnInstallerMode)).setOnClickListener(new DialogActionListener(this, info, 3));
		((Button) view.findViewById(R.id.btnCerrarMenu)).setOnClickListener(new UpdateButtonListener(this, 1));
		AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(view).create();
		R2.g.d(dialog, "create(...)");
		return dialog;
	}
}
