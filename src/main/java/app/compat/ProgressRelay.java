/*
 * Carries download progress from the worker thread to the listener by posting each value to the
 * handler's thread.
 */
package app.compat;

import android.os.Handler;

import queue.UpdateListener;

/** Passes the download's progress (kind 0, the only one) from the worker thread to the listener. */
public final class ProgressRelay {
    public final Handler handler;
    public final int kind;
    public final UpdateListener listener;

    public ProgressRelay(Handler handler, int kind, UpdateListener listener) {
        this.handler = handler;
        this.kind = kind;
        this.listener = listener;
    }

    public final void progress(int percent) {
        // Each post captures its own percent, and the handler runs posts in order. For example, 42
        // shows "Descargando… 42 %".
        handler.post(() -> listener.onUpdateStep("Descargando… " + percent + " %"));
    }
}
