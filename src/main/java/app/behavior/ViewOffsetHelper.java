/*
 * Insets listener that grows one view downward by the top edge of the incoming insets: it adds
 * that amount to a stored base height and to a stored top padding, and returns the insets
 * unchanged for later handlers.
 */
package app.behavior;

import android.view.View;

import view.InsetsListener;
import view.InsetsState;

public final class ViewOffsetHelper implements InsetsListener {
    public final View view;
    public int baseHeight;
    public int paddingTop;

    public ViewOffsetHelper(View view, int n, int n2) {
        this.baseHeight = n;
        this.view = view;
        this.paddingTop = n2;
    }

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    @Override
    public InsetsState onApplyWindowInsets(View v, InsetsState insets) {
        int top = insets.impl.insetsOf(7).top;
        View view = this.view;
        int baseHeight = this.baseHeight;
        // A negative base height leaves the height alone. With base 100 and a top inset of 24, the
        // height becomes 124.
        if (baseHeight >= 0) {
            view.getLayoutParams().height = baseHeight + top;
            view.setLayoutParams(view.getLayoutParams());
        }
        view.setPadding(view.getPaddingLeft(), this.paddingTop + top, view.getPaddingRight(), view.getPaddingBottom());
        return insets;
    }
}
