/*
 * Click listener that closes the dialog fragment held as target; the stored kind is not consulted.
 */
package listeners;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Click action by kind; only kind 9 is used: the technician menu's debug button. The code shows
 * nothing of it but the dialog it sits on, so it closes that dialog.
 */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * target must be a DialogFragment, or the click throws ClassCastException.
     */
    @Override
    public final void onClick(View v) {
        ((DialogFragment) target).dismiss();
    }
}
