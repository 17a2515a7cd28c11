/*
 * Base coordinator behavior that lets the parent lay a child out, then records the child's
 * laid-out top and left in a lazily created ViewOffsetHelper and moves the child by the gap
 * between its current position and those records.
 */
package app.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import behavior.BaseBehavior;

import java.util.WeakHashMap;

import view.ViewTags;

public abstract class ViewOffsetBehavior extends BaseBehavior {
    public ViewOffsetHelper offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout layout, View view, int layoutDirection) {
        // Layout runs first so the top and left recorded below are the fresh ones. Right after
        // recording, top minus baseHeight is 0, so both shifts on this path are 0 pixels.
        this.layoutChild(layout, view, layoutDirection);
        if (this.offsetHelper == null) {
            this.offsetHelper = new ViewOffsetHelper(view);
        }
        // The helper's two fields hold the child's laid-out top and left here.
        ViewOffsetHelper helper = this.offsetHelper;
        View child = helper.view;
        helper.baseHeight = child.getTop();
        helper.paddingTop = child.getLeft();
        ViewOffsetHelper current = this.offsetHelper;
        View target = current.view;
        int offset = 0 - (target.getTop() - current.baseHeight);
        WeakHashMap animators = ViewTags.animators;
        target.offsetTopAndBottom(offset);
        target.offsetLeftAndRight(0 - (target.getLeft() - current.paddingTop));
        return true;
    }

    public void layoutChild(CoordinatorLayout layout, View view, int layoutDirection) {
        layout.onLayoutChild(view, layoutDirection);
    }
}
