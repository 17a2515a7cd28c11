/*
 * Click listener that sends the manual URL dialog's input, error view, dialog and host to
 * ManualUrlDialog.submit, so the button takes the same path as that static method. The stored kind
 * is not consulted.
 */
package player.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.remote.ManualUrlDialog;
import app.remote.ManualUrlHost;

/** Kind 1: the manual URL dialog's test button submits the URL, like the keyboard's "done". */
public final class SubmitButtonListener implements View.OnClickListener {
    public final EditText input;
    public final TextView errorView;
    public final ManualUrlDialog dialog;
    public final ManualUrlHost host;
    public final int kind;

    public SubmitButtonListener(EditText input, TextView errorView, ManualUrlDialog dialog, ManualUrlHost host, int kind) {
        this.input = input;
        this.errorView = errorView;
        this.dialog = dialog;
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored; all state comes from the fields set at construction.
        ManualUrlDialog.submit(input, errorView, dialog, host);
    }
}
