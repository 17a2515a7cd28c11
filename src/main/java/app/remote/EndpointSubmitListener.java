package app.remote;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Submits the manual URL dialog from the keyboard.
 */
public final class EndpointSubmitListener implements TextView.OnEditorActionListener {

	public final EditText input;

	public final TextView errorView;

	public final ManualUrlDialog dialog;

	public final Settings2 host;

	public EndpointSubmitListener(EditText editText, TextView textView, ManualUrlDialog manualUrlDialog, Settings2 settings2) {
		this.input = editText;
		this.errorView = textView;
		this.dialog = manualUrlDialog;
		this.host = settings2;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean z = false;
		// 6 is the IME "done" action
		if (actionId == 6) {
			EditText editText = this.input;
			TextView resultView = this.errorView;
			ManualUrlDialog manualUrlDialog = this.dialog;
			Settings2 settings = this.host;
			ManualUrlDialog.submit(editText, resultView, manualUrlDialog, settings);
			z = true;
		}
		return z;
	}
}
