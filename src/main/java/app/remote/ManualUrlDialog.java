/*
 * Dialog asking for a manual stream URL, pre-filled from the "prefill" argument when it is given.
 * The editor action and the test-connection button each get the same input, error view, dialog and
 * host. submit trims the text and checks it with AppUtils.isNetworkUrl. A passing URL closes this
 * dialog and opens a TV-or-radio list handled by ManualStreamListener. A failing one only reveals
 * the error text and leaves the dialog open.
 */
package app.remote;

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

import app.actions.ClickHandler;
import app.utils.AppUtils;
import player.ui.SubmitButtonListener;

import kotlin.text.StringsKt;

public final class ManualUrlDialog extends DialogFragment {

	public static final void submit(EditText editText, TextView textView, ManualUrlDialog manualUrlDialog, ManualUrlHost hostActivity) {
		Editable text = editText.getText();
		String raw;
		String o;
		// Null editable text becomes an empty string before the check.
		if (text == null || (raw = text.toString()) == null || (o = StringsKt.trim(raw).toString()) == null) {
			o = "";
		}
		if (AppUtils.isNetworkUrl(o)) {
			manualUrlDialog.dismiss();
			// With no ManualUrlHost the dialog still closes, but no kind list is shown.
			if (hostActivity != null) {
				MainActivity mainActivity = (MainActivity) hostActivity;
				// Item order matters: index 0 is TV and index 1 radio, matching how
				// ManualStreamListener reads the index.
				String[] items = {
					mainActivity.getString(R.string.stream_kind_tv),
					mainActivity.getString(R.string.stream_kind_radio)
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(mainActivity.getString(R.string.stream_kind_title));
				ManualStreamListener manualStreamListener = new ManualStreamListener(mainActivity, o);
				builder.setItems(items, manualStreamListener);
				String string = mainActivity.getString(2131820591);
				// The negative button has no listener, so it only closes the list.
				builder.setNegativeButton(string, null);
				AlertDialog create = builder.create();
				R2.g.d(create, "create(...)");
				create.show();
				View focusView = create.getListView();
				// Focus goes into the item list right after show(); getListView may return null,
				// hence the check.
				if (focusView != null) {
					focusView.requestFocus();
				}
			}
			return;
		}
		// Invalid input keeps this dialog open and sets the error view's visibility to 0.
		textView.setVisibility(0);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity hostActivity = getActivity();
		ManualUrlHost host;
		if (hostActivity instanceof ManualUrlHost) {
			host = (ManualUrlHost) hostActivity;
		} else {
			host = null;
		}
		View inflate = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_manual_url, null, false);
		EditText editText = (EditText) inflate.findViewById(R.id.urlInput);
		TextView textView = (TextView) inflate.findViewById(R.id.urlError);
		BaseBundle baseBundle = getArguments();
		String str;
		// Missing arguments or a missing "prefill" key leave the field empty.
		if (baseBundle == null || (str = baseBundle.getString("prefill")) == null) {
			str = "";
		}
		editText.setText(str);
		editText.setOnEditorActionListener(new ManualUrlSubmitListener(editText, textView, this, host));
		((Button) inflate.findViewById(R.id.btnProbarConexion)).setOnClickListener(new SubmitButtonListener(editText, textView, this, host, 1));
		((Button) inflate.findViewById(R.id.btnVolverModo)).setOnClickListener(new ClickHandler(10, this));
		AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(inflate).create();
		R2.g.d(dialog, "create(...)");
		editText.requestFocus();
		return dialog;
	}
}
