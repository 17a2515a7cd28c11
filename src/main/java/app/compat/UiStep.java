/*
 * Runnable posted to the main-thread handler that sends the listener one of two fixed status
 * lines, chosen by kind.
 */
package app.compat;

import queue.UpdateListener;

/** Update step without a release: 0 the check has started, 1 the app is up to date. */
public final class UiStep implements Runnable {
    public final UpdateListener listener;
    public final int kind;

    public UiStep(UpdateListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                listener.onUpdateStep("Buscando actualización…");
                return;
            // Every kind other than 0 ends here, so it reports the app as up to date.
            default:
                listener.onUpdateStep("La aplicación ya está actualizada.");
                return;
        }
    }
}
