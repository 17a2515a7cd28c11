/*
 * Builds a description of motion from property animators, one entry per ObjectAnimator. For each
 * animator it stores the value holders and a MotionTiming (delay, duration, interpolator, repeat
 * count and mode) in two CacheMaps keyed by the same property name. createFromResource inflates an
 * animator resource and passes createFromAnimators either the children of an AnimatorSet or the
 * single animator; an inflation error or rejected child is logged and returns null. Equality, hash
 * code and the string form use only the timings, so specs that differ only in value holders
 * compare equal.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import collection.CacheMap;

public final class MotionSpec {
  public final CacheMap timings;
  public final CacheMap propertyValues;

  /**
   * Stops with IllegalArgumentException at the first element that is not an ObjectAnimator,
   * including a null element, because instanceof is false for null; earlier entries are lost with
   * the local spec.
   */
  public static MotionSpec createFromAnimators(ArrayList animators) {
    MotionSpec spec = new MotionSpec();
    int count = animators.size();

    for (int index = 0; index < count; ++index) {
      Animator animator = (Animator) animators.get(index);
      if (!(animator instanceof ObjectAnimator)) {
        throw new IllegalArgumentException(
            "Animator must be an ObjectAnimator: " + animator);
      } else {
        ObjectAnimator objectAnimator = (ObjectAnimator) animator;
        String propertyValuesName = objectAnimator.getPropertyName();
        PropertyValuesHolder[] holders = objectAnimator.getValues();
        spec.propertyValues.put(propertyValuesName, holders);
        // The timing key is the same property name as the value-holder key, so both maps share
        // keys for one animator.
        String timingName = objectAnimator.getPropertyName();
        long delay = objectAnimator.getStartDelay();
        long duration = objectAnimator.getDuration();
        TimeInterpolator interpolator = objectAnimator.getInterpolator();
        // Platform interpolators are swapped for the shared table-based instances, and a missing
        // interpolator becomes accelerate-decelerate; any other interpolator type is stored
        // unchanged.
        if (interpolator instanceof AccelerateDecelerateInterpolator || interpolator == null) {
          interpolator = AnimationUtils.ACCELERATE_DECELERATE_INTERPOLATOR;
        } else if (interpolator instanceof AccelerateInterpolator) {
          interpolator = AnimationUtils.ACCELERATE_INTERPOLATOR;
        } else if (interpolator instanceof DecelerateInterpolator) {
          interpolator = AnimationUtils.DECELERATE_INTERPOLATOR;
        }

        MotionTiming timing =
            new MotionTiming();
        // These defaults are overwritten a few lines below by the animator's own repeat count and
        // mode, so the animator's values are what get stored.
        timing.repeatCount = 0;
        timing.repeatMode = 1;
        timing.delay = delay;
        timing.duration = duration;
        timing.interpolator = interpolator;
        timing.repeatCount = objectAnimator.getRepeatCount();
        timing.repeatMode = objectAnimator.getRepeatMode();
        spec.timings.put(timingName, timing);
      }
    }

    return spec;
  }

  public MotionSpec() {
    timings = new CacheMap();
    propertyValues = new CacheMap();
  }

  /**
   * Returns null when the inflater yields null or when anything inside throws, so callers must
   * handle null.
   */
  public static MotionSpec createFromResource(Context parser, int res) {
    try {
      Animator animator = AnimatorInflater.loadAnimator(parser, res);
      // Only direct children are read: a nested AnimatorSet child is not an ObjectAnimator, so
      // createFromAnimators throws, the catch below logs it and null is returned.
      if (animator instanceof AnimatorSet) {
        return createFromAnimators(((AnimatorSet) animator).getChildAnimations());
      } else if (animator != null) {
        ArrayList animators = new ArrayList<>();
        animators.add(animator);
        return createFromAnimators(animators);
      } else {
        return null;
      }
    } catch (Exception exception) {
      Log.w("MotionSpec", "Can't load animation resource ID #0x" + Integer.toHexString(res), exception);
      return null;
    }
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    } else if (!(object instanceof MotionSpec)) {
      return false;
    } else {
      MotionSpec that = (MotionSpec) object;
      // Only the timings take part; propertyValues are ignored.
      return this.timings.equals(that.timings);
    }
  }

  @Override
  public final int hashCode() {
    return this.timings.hashCode();
  }

  @Override
  public final String toString() {
    char newline = '\n';
    // Wraps the class name, identity hash in hex and the timings in newlines.
    return "" + newline + MotionSpec.class.getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " timings: " + this.timings + "}" + newline;
  }
}
