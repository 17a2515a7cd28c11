/*
 * Editor-action listener for the manual URL field. The keyboard's done action runs
 * ManualUrlDialog.submit with the field, the error text view, the dialog and its host.
 */
package app.remote;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Submits the manual URL dialog from the keyboard.
 */
public final class ManualUrlSubmitListener implements TextView.OnEditorActionListener {

	public final EditText input;

	public final TextView errorView;

	public final ManualUrlDialog dialog;

	public final ManualUrlHost host;

	public ManualUrlSubmitListener(EditText editText, TextView textView, ManualUrlDialog manualUrlDialog, ManualUrlHost manualUrlHost) {
		this.input = editText;
		this.errorView = textView;
		this.dialog = manualUrlDialog;
		this.host = manualUrlHost;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean z = false;
		// 6 is the IME "done" action
		if (actionId == 6) {
			EditText editText = this.input;
			TextView resultView = this.errorView;
			ManualUrlDialog manualUrlDialog = this.dialog;
			ManualUrlHost settings = this.host;
			// Returning true marks the action as handled, so TextView skips its own done handling,
			// which would hide the keyboard.
			ManualUrlDialog.submit(editText, resultView, manualUrlDialog, settings);
			z = true;
		}
		// Any other action returns false and keeps the default behaviour.
		return z;
	}
}
