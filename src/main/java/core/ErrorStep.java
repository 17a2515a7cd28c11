/*
 * Main-thread step that turns a failed update's throwable into one status text for an
 * UpdateListener.
 */
package core;

import queue.UpdateListener;

/** Failed update (kind 1, the only one): shows the error. */
public final class ErrorStep implements Runnable {
    public final UpdateListener listener;
    public final int kind;
    public final Throwable error;

    public ErrorStep(UpdateListener listener, int kind, Throwable error) {
        this.listener = listener;
        this.kind = kind;
        this.error = error;
    }

    @Override
    public final void run() {
        // A null message leaves only the class name, e.g. "Error al actualizar: IOException".
        String message = error.getMessage();
        listener.onUpdateStep("Error al actualizar: " + error.getClass().getSimpleName()
                + (message == null ? "" : " (" + message + ")"));
    }
}
