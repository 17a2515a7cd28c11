/*
 * Adapts a Runnable to a dialog button, so that a click runs the action when kind is 1.
 */
package dialogs;

import android.content.DialogInterface;

/**
 * Dialog button that runs an action; kind 1: the "Continuar" of SplashActivity's
 * showSettingUnavailableDialog.
 */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final Runnable action;
    public final int kind;

    public RunnableClickListener(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index of the pressed button (which) is ignored, and any kind other than 1 makes the
        // click do nothing.
        switch (kind) {
            case 1:
                action.run();
                return;
        }
    }
}
