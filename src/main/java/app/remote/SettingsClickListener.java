/*
 * Handles the buttons of the technician dialog, chosen by action: 0 opens network settings, 1 the
 * URL entry dialog, 2 a confirmation dialog for resetting the setup, and any other value the
 * endpoint dialog. Every action dismisses the fragment first and then acts only when a host was
 * supplied. The reset itself is done by a DialogClickListener with action 1 attached to the
 * confirmation button.
 */
package app.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.config.TechSettings;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

/** Button actions of the {@link TechInfoDialogFragment}; each one first dismisses the dialog. */
public final class SettingsClickListener implements View.OnClickListener {

  public final int action;
  /**
   * Dialog dismissed at the start of every click.
   */
  public final TechInfoDialogFragment fragment;
  /**
   * Null when the dialog's activity is not a TechMenuHost; then a click does nothing past the
   * first call. A non-null host must be a MainActivity, or the casts throw.
   */
  public final TechMenuHost host;

  public SettingsClickListener(TechInfoDialogFragment fragment, TechMenuHost host, int action) {
    this.action = action;
    this.fragment = fragment;
    this.host = host;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0:
        {
          fragment.dismiss();
          TechMenuHost host = this.host;
          if (host != null) {
            ((MainActivity) host).openNetworkSettings();
          }
          return;
        }
      case 1:
        {
          fragment.dismiss();
          TechMenuHost host = this.host;
          if (host != null) {
            MainActivity activity = (MainActivity) host;
            TechSettings settings = activity.techSettings;
            activity.showUrlEntryDialog(settings.getManualUrl());
          }
          return;
        }
      case 2:
        {
          fragment.dismiss();
          TechMenuHost host = this.host;
          if (host != null) {
            // Confirmation dialog before resetting the configuration.
            Context context = (MainActivity) host;
            // The host activity serves as the Context for building the confirmation dialog.
            AlertDialog.Builder builder =
                new AlertDialog.Builder(context).setTitle(context.getString(R.string.reset_title));
            builder.setMessage(context.getString(R.string.reset_confirm_message));
            String confirmText = context.getString(2131820593);
            // Action 1 with the activity as target makes the positive button run the reset.
            DialogClickListener confirmListener = new DialogClickListener(1, context);
            builder.setPositiveButton(confirmText, confirmListener);
            // A null listener makes Cancel only close the dialog.
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Looked up after show(); the null check covers a dialog without a positive button,
            // and focus then lands on Confirm.
            View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
              button.requestFocus();
            }
          }
          return;
        }
      default:
        {
          fragment.dismiss();
          TechMenuHost host = this.host;
          if (host != null) {
            MainActivity activity = (MainActivity) host;
            // The tag check keeps a second endpoint dialog from opening while one already exists
            // under "tech_dialog".
            if (activity.getSupportFragmentManager().findFragmentByTag("tech_dialog") == null) {
              new EndpointDialog().show(activity.getSupportFragmentManager(), "tech_dialog");
            }
          }
          return;
        }
    }
  }
}
