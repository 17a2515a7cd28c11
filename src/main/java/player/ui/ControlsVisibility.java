/*
 * Runs the show and hide cycle of the player controls around a numeric visibilityState. The
 * constructor finds the views, wires the previous and next buttons, and builds five 250 ms
 * animator sets plus two standalone fades. Their listeners are indexed variants of
 * ControlsUpdateListener, ControlsAnimatorListener and ControlsViewAnimatorListener. show starts
 * the set that fits the current state and calls resetHideTimeout, which cancels four delayed tasks
 * and re-posts at most one of them. updateState records changes, toggles the player view around
 * state 2 and notifies the view's listeners.
 */
package player.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import handlers.ClickHandler;

import tasks.IndexedTask;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/** Coordinates visibility, fading, and sliding of player controls. */
public final class ControlsVisibility {
    public final SampleScheduler playerView;
    /**
     * Compared against 1 to 4 in show and resetHideTimeout; setting it through updateState is what
     * triggers the player view toggle and the listener calls.
     */
    public int visibilityState;
    /**
     * Unlike the four tasks below, this one is not cancelled by removeHideCallbacks.
     */
    public final ControlsRunnable updateTask =
            new ControlsRunnable(this, 0);
    public final ControlsRunnable hideTask =
            new ControlsRunnable(this, 3);
    public final ControlsRunnable autoHideTask =
            new ControlsRunnable(this, 4);
    public final ControlsRunnable timeoutTask =
            new ControlsRunnable(this, 5);
    public final ControlsRunnable timeoutHideTask =
            new ControlsRunnable(this, 6);
    public final IndexedTask visibilityTask =
            new IndexedTask(2, this);

    public final ViewGroup topBar;
    public final View bottomBar;
    public final ViewGroup leftPanel;
    public final ViewGroup rightPanel;
    public final ViewGroup bottomControls;
    public final ViewGroup bottomOverlay;
    public final View centerOverlay;
    public final ViewGroup timeBar;
    public final ViewGroup lockButtonLayout;
    public final ViewGroup sideDrawer;
    public final View nextButton;

    /**
     * Holds views made visible through setViewVisible, each at most once; isViewShown reads it.
     */
    public final ArrayList visibleViews;

    public final AnimatorSet hideSet;
    public final AnimatorSet slideOutSet;
    public final AnimatorSet fadeOutSet;
    public final AnimatorSet showSet;
    public final AnimatorSet slideInSet;

    public final ValueAnimator fadeInAnimator;
    public final ValueAnimator fadeOutAnimator;
    public boolean autoHideEnabled = true;
    public boolean isCompact;
    public boolean needsRestore;

    public ControlsVisibility(SampleScheduler playerView) {
        this.playerView = playerView;
        visibilityState = 0;
        visibleViews = new ArrayList<>();

        // Any of these lookups can return null; applyDrawerProgress and setViewVisible check for
        // that.
        topBar = (ViewGroup) playerView.findViewById(2131362020);
        bottomBar = playerView.findViewById(2131361982);
        leftPanel = (ViewGroup) playerView.findViewById(2131361977);
        rightPanel = (ViewGroup) playerView.findViewById(2131361994);
        bottomControls = (ViewGroup) playerView.findViewById(2131361975);
        bottomOverlay = (ViewGroup) playerView.findViewById(2131362019);
        centerOverlay = playerView.findViewById(2131362006);
        timeBar = (ViewGroup) playerView.findViewById(2131361974);
        lockButtonLayout = (ViewGroup) playerView.findViewById(2131361985);
        sideDrawer = (ViewGroup) playerView.findViewById(2131361986);
        nextButton = playerView.findViewById(2131361998);
        View prevButton = playerView.findViewById(2131361997);

        // Both buttons get the same handler variant, and only when both were found.
        if (nextButton != null && prevButton != null) {
            nextButton.setOnClickListener(new ClickHandler(8, this));
            prevButton.setOnClickListener(new ClickHandler(8, this));
        }

        // This animator is reused by hideSet and fadeOutSet, and the fade-in below by showSet and
        // slideInSet.
        ValueAnimator controlsFadeOut = ValueAnimator.ofFloat(1f, 0f);
        controlsFadeOut.setInterpolator(new LinearInterpolator());
        controlsFadeOut.addUpdateListener(new ControlsUpdateListener(this, 3));
        controlsFadeOut.addListener(new ControlsAnimatorListener(this, 0));

        ValueAnimator controlsFadeIn = ValueAnimator.ofFloat(0f, 1f);
        controlsFadeIn.setInterpolator(new LinearInterpolator());
        controlsFadeIn.addUpdateListener(new ControlsUpdateListener(this, 0));
        controlsFadeIn.addListener(new ControlsAnimatorListener(this, 1));

        Resources res = playerView.getResources();
        // With, say, dimensions of 100 px and 40 px, slideDistance is 60. hideSet then moves the
        // center overlay and bottom controls from 0 to 60, slideOutSet from 60 to 100, and
        // fadeOutSet from 0 to 100 at once. showSet brings them back from 60 to 0 and slideInSet
        // from 100 to 0.
        float slideDistance =
                res.getDimension(2131165352)
                        - res.getDimension(2131165357);
        float hiddenOffset = res.getDimension(2131165352);

        hideSet = new AnimatorSet();
        // An AnimatorSet duration overrides each child's own duration, so all parts run 250 ms
        // together.
        hideSet.setDuration(250);
        hideSet.addListener(new ControlsViewAnimatorListener(this, playerView, 0));
        hideSet.play(controlsFadeOut)
                .with(translationYAnimator(centerOverlay, 0f, slideDistance))
                .with(translationYAnimator(bottomControls, 0f, slideDistance));

        slideOutSet = new AnimatorSet();
        slideOutSet.setDuration(250);
        slideOutSet.addListener(new ControlsViewAnimatorListener(this, playerView, 1));
        slideOutSet.play(translationYAnimator(centerOverlay, slideDistance, hiddenOffset))
                .with(translationYAnimator(bottomControls, slideDistance, hiddenOffset));

        fadeOutSet = new AnimatorSet();
        fadeOutSet.setDuration(250);
        fadeOutSet.addListener(new ControlsViewAnimatorListener(this, playerView, 2));
        fadeOutSet.play(controlsFadeOut)
                .with(translationYAnimator(centerOverlay, 0f, hiddenOffset))
                .with(translationYAnimator(bottomControls, 0f, hiddenOffset));

        showSet = new AnimatorSet();
        showSet.setDuration(250);
        showSet.addListener(new ControlsAnimatorListener(this, 2));
        showSet.play(controlsFadeIn)
                .with(translationYAnimator(centerOverlay, slideDistance, 0f))
                .with(translationYAnimator(bottomControls, slideDistance, 0f));

        slideInSet = new AnimatorSet();
        slideInSet.setDuration(250);
        slideInSet.addListener(new ControlsAnimatorListener(this, 3));
        slideInSet.play(controlsFadeIn)
                .with(translationYAnimator(centerOverlay, hiddenOffset, 0f))
                .with(translationYAnimator(bottomControls, hiddenOffset, 0f));

        // These two fades run alone, outside the sets, with their own 250 ms duration and listener
        // indexes.
        fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);
        fadeInAnimator.setDuration(250);
        fadeInAnimator.addUpdateListener(new ControlsUpdateListener(this, 1));
        fadeInAnimator.addListener(new ControlsAnimatorListener(this, 4));

        fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeOutAnimator.setDuration(250);
        fadeOutAnimator.addUpdateListener(new ControlsUpdateListener(this, 2));
        fadeOutAnimator.addListener(new ControlsAnimatorListener(this, 5));
    }

    /**
     * Adds horizontal margins to the measured width: for example, 200 plus margins of 8 and 8
     * gives 216. getWidth is 0 before layout, and a null view gives 0.
     */
    public static int getViewWidth(View view) {
        if (view == null) return 0;
        int width = view.getWidth();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams m) {
            width += m.leftMargin + m.rightMargin;
        }
        return width;
    }

    public static ObjectAnimator translationYAnimator(View view, float from, float to) {
        // The property name makes ObjectAnimator call setTranslationY on the view each frame.
        return ObjectAnimator.ofFloat(view, "translationY", new float[] {from, to});
    }

    public static boolean isControlView(View view) {
        int id = view.getId();
        // Views with these ids are the ones that compact mode shows as INVISIBLE instead of
        // VISIBLE in setViewVisible.
        return id == 2131361975 || id == 2131361993 || id == 2131362005 || id == 2131361996 || id == 2131362009
                || id == 2131362010 || id == 2131361987 || id == 2131361988;
    }

    /** Slides the side drawer in and fades the overlay and time bar as progress goes from 0 to 1. */
    public final void applyDrawerProgress(float progress) {
        View drawer = sideDrawer;
        if (drawer != null) {
            // Progress 0 pushes the drawer out by its full width and 1 leaves it at 0. A 300 px
            // drawer at 0.25 sits at 225 after the int cast, with overlay and time bar alpha at
            // 0.75.
            drawer.setTranslationX((int) ((1.0F - progress) * drawer.getWidth()));
        }
        View overlay = bottomOverlay;
        if (overlay != null) {
            overlay.setAlpha(1.0F - progress);
        }
        View time = timeBar;
        if (time != null) {
            time.setAlpha(1.0F - progress);
        }
    }

    public final boolean isViewShown(View view) {
        return view != null && visibleViews.contains(view);
    }

    public final void postDelayedIfValid(Runnable runnable, long delayMs) {
        // Negative delays are dropped, while zero still posts.
        if (delayMs >= 0L) {
            playerView.postDelayed(runnable, delayMs);
        }
    }

    /**
     * Clearing all four lets resetHideTimeout start again from a single fresh timer.
     */
    public final void removeHideCallbacks() {
        View view = playerView;
        view.removeCallbacks(timeoutHideTask);
        view.removeCallbacks(hideTask);
        view.removeCallbacks(timeoutTask);
        view.removeCallbacks(autoHideTask);
    }

    public final void resetHideTimeout() {
        // State 3 leaves pending timers as they are.
        if (visibilityState == 3) {
            return;
        }
        removeHideCallbacks();
        int showTimeoutMs = playerView.getShowTimeoutMs();
        // A timeout of 0 or less only cancels and leaves no timer. With 5000 ms and auto-hide
        // enabled, state 0 posts timeoutTask after 5000 ms, while state 1 posts autoHideTask after
        // a fixed 2000 ms.
        if (showTimeoutMs > 0) {
            if (!autoHideEnabled) {
                postDelayedIfValid(timeoutHideTask, showTimeoutMs);
            } else if (visibilityState == 1) {
                postDelayedIfValid(autoHideTask, 2000L);
            } else {
                postDelayedIfValid(timeoutTask, showTimeoutMs);
            }
        }
    }

    public final void setViewVisible(View view, boolean visible) {
        if (view == null) return;
        if (!visible) {
            view.setVisibility(View.GONE);
            visibleViews.remove(view);
        } else {
            // Compact mode keeps control views INVISIBLE so they still take up layout space, yet
            // they still count as shown in visibleViews.
            view.setVisibility(
                    (isCompact && isControlView(view)) ? View.INVISIBLE : View.VISIBLE);
            // Added once, so hiding the view once takes it off the list.
            if (!visibleViews.contains(view)) visibleViews.add(view);
        }
    }

    public final void updateState(int newState) {
        int prevState = visibilityState;
        visibilityState = newState;

        SampleScheduler pv = playerView;
        // Entering state 2 hides the whole player view and leaving it shows the view again; moves
        // between other states leave its visibility alone.
        if (newState == 2) {
            pv.setVisibility(View.GONE);
        } else if (prevState == 2) {
            pv.setVisibility(View.VISIBLE);
        }

        // Listeners hear only real changes; iterating the CopyOnWriteArrayList walks a snapshot,
        // so a listener may add or remove listeners during the loop.
        if (prevState != newState) {
            for (CpuSample listener : (CopyOnWriteArrayList<CpuSample>) pv.visibilityListeners) {
                pv.getVisibility();
                ((VisibilityForwarder) listener).target.refresh();
            }
        }
    }

    public final void show() {
        // With auto-hide off, the controls jump to state 0 with no animation.
        if (!autoHideEnabled) {
            updateState(0);
            resetHideTimeout();
            return;
        }

        // State 3 only marks needsRestore, and state 4 returns before any timer reset. States 2
        // and 1 start their slide-in or show animation, and other states just reset the timer.
        switch (visibilityState) {
            case 3:
                needsRestore = true;
                break;
            case 4:
                return;
            case 2:
                slideInSet.start();
                break;
            case 1:
                showSet.start();
                break;
        }

        resetHideTimeout();
    }
}
