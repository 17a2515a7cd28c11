/*
 * Callback for the progress texts of an app update, one call per step.
 */
package queue;

/** Receives the steps of an app update as texts to show, on the main thread. */
public interface UpdateListener {
    void onUpdateStep(String text);
}
