/*
 * Click listener whose onClick casts its target to DialogFragment and dismisses it, so any other
 * target type fails there with ClassCastException.
 */
package app.actions;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/** Click action by kind; only kind 10 is used: the manual URL dialog's back button closes it. */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        ((DialogFragment) target).dismiss();
    }
}
