/*
 * Click listener that finishes the given activity on any click, whatever its kind.
 */
package listeners;

import android.app.Activity;
import android.view.View;

/** Click action of a screen by kind; only kind 0 is used: the close button, which finishes the screen. */
public final class CloseClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public CloseClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        // finish closes only this activity; the ones below it in the task stay.
        activity.finish();
    }
}
