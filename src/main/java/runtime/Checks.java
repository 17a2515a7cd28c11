/*
 * Equality, null and initialization checks that forward their arguments unchanged to R2.g under
 * longer names.
 */
package runtime;

/** kotlin.jvm.internal.Intrinsics under the names ui.MainActivity uses (the same functions as R2.g). */
public final class Checks {

    public static boolean areEqual(Object first, Object second) {
        return R2.g.a(first, second);
    }

    public static void checkExpressionValue(Object value, String expression) {
        R2.g.d(value, expression);
    }

    public static void checkNotNull(Object value, String paramName) {
        R2.g.e(value, paramName);
    }

    /**
     * Only the property name is passed along.
     */
    public static void throwUninitialized(String propertyName) {
        R2.g.g(propertyName);
    }
}
