/*
 * Adapter from UpdateListener to the tech dialog. Each step text is passed to
 * EndpointDialog.setResult on whatever thread calls onUpdateStep.
 */
package app.tasks;

import app.remote.EndpointDialog;

import queue.UpdateListener;

/** Shows the update check's steps in the tech dialog's result line. */
public final class DialogUpdateListener implements UpdateListener {
    public final EndpointDialog dialog;

    public DialogUpdateListener(EndpointDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onUpdateStep(String text) {
        EndpointDialog.setResult(dialog, text);
    }
}
