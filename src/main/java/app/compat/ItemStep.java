/*
 * Runnable posted to the main-thread handler. It turns a release into a Spanish status line for
 * the update listener, built from the release's version name and code.
 */
package app.compat;

import com.cytavia.oxiplayfull.api.model.UpdateVersionItem;

import queue.UpdateListener;

/** Update step of a release: 0 downloading it, 1 handed to the installer. */
public final class ItemStep implements Runnable {
    public final UpdateListener listener;
    public final UpdateVersionItem item;
    public final int kind;

    public ItemStep(UpdateListener listener, UpdateVersionItem item, int kind) {
        this.listener = listener;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Example: name 2.4 and code 24 give "2.4 (24)". A null name or code is printed as null.
        String version = item.getVersionName() + " (" + item.getVersionCode() + ")";
        switch (kind) {
            case 0:
                listener.onUpdateStep("Descargando versión " + version + "…");
                return;
            default:
                listener.onUpdateStep("Instalando versión " + version + "…");
                return;
        }
    }
}
