/*
 * Handles two endpoint-dialog buttons: action 0 starts an app update check, and any other value
 * closes the dialog. The update check first makes sure the app may install packages, then starts a
 * worker thread whose result comes back through a handler on the main looper. Progress and errors
 * are written to the dialog's result view, so the dialog must have been created before a click
 * arrives.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.compat.WorkRunnable;
import app.tasks.DialogUpdateListener;

public final class UpdateButtonListener implements View.OnClickListener {

	public final int action;

	public final EndpointDialog dialog;

	public UpdateButtonListener(EndpointDialog endpointDialog, int i) {
		this.action = i;
		this.dialog = endpointDialog;
	}

	@Override
	public final void onClick(View view) {
		int i = this.action;
		EndpointDialog endpointDialog = this.dialog;
		switch (i) {
			case 0:
				Context ctx = endpointDialog.requireContext();
				int flags = Build.VERSION.SDK_INT;
				// On API 26 and up, without permission to install unknown apps, it shows a
				// message, opens that system screen for this package and returns without checking;
				// the user has to tap again after granting.
				if (flags >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
					TextView textView = endpointDialog.result;
					if (textView != null) {
						textView.setText("Autoriza 'instalar apps desconocidas' y reintenta.");
						Context context = endpointDialog.requireContext();
						if (flags >= 26) {
							try {
								context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())).addFlags(268435456));
								return;
							} catch (Exception ignored) {
								return;
							}
						} else {
							return;
						}
					} else {
						R2.g.g("result");
						throw null;
					}
				} else {
					TextView textView2 = endpointDialog.result;
					if (textView2 != null) {
						textView2.setText("Buscando actualización…");
						Context context2 = endpointDialog.requireContext();
						// The worker gets the application context and a main-looper handler, and
						// DialogUpdateListener is created for this dialog.
						DialogUpdateListener callback = new DialogUpdateListener(endpointDialog);
						Context applicationContext = context2.getApplicationContext();
						Handler handler = new Handler(Looper.getMainLooper());
						// the update check runs on its own thread and reports back through the main looper
						new Thread(new WorkRunnable(applicationContext, handler, callback, 1), "app-update").start();
						return;
					} else {
						R2.g.g("result");
						throw null;
					}
				}
			default:
				endpointDialog.dismiss();
				return;
		}
	}
}
