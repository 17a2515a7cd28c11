package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolation.TableInterpolator;

public abstract class AnimationUtils {
  /** Linearly interpolate between {@code startValue} and {@code endValue} by {@code fraction}. */
  public static float lerp(float startValue, float endValue, float fraction) {
    // No clamping: fractions outside 0..1 extrapolate. lerp(10, 20, 0.25f) = 12.5.
    return startValue + (fraction * (endValue - startValue));
  }

  public static int lerpInt(float fraction, int startValue, int endValue) {
    // Only the offset is rounded: lerpInt(0.5f, 0, 3) = round(1.5) + 0 = 2.
    return Math.round(fraction * (endValue - startValue)) + startValue;
  }

  /**
   * Linearly interpolate between {@code startValue} and {@code endValue} by {@code fraction}. Same
   * as {@link #lerp(float, float, float)}, but clamps animation to within the given input range
   * (startInput to endInput).
   */
  public static float lerpClamped(
      float startValue, float endValue, float startInput, float endInput, float currentInput) {
    // Bounds are inclusive, so equal startInput and endInput never reach the division.
    // lerpClamped(0, 100, 10, 20, 15) = 50.
    return currentInput <= startInput
        ? startValue
        : currentInput >= endInput
            ? endValue
            : lerp(startValue, endValue, (currentInput - startInput) / (endInput - startInput));
  }

  public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
  public static final TableInterpolator ACCELERATE_INTERPOLATOR = new TableInterpolator();
  public static final TableInterpolator DECELERATE_INTERPOLATOR =
      new TableInterpolator(TableInterpolator.DECELERATE_VALUES);
  public static final TableInterpolator ACCELERATE_DECELERATE_INTERPOLATOR =
      new TableInterpolator(TableInterpolator.ACCELERATE_DECELERATE_VALUES);

  static {
    new DecelerateInterpolator();
  }

  public AnimationUtils() {}
}
