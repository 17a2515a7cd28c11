/*
 * Null and equality checks that forward their arguments unchanged to R2.g under longer names.
 */
package lang;

/** kotlin.jvm.internal.Intrinsics under the names WorkRunnable uses (the same functions as R2.g). */
public final class Checks {

    public static boolean areEqual(Object first, Object second) {
        return R2.g.a(first, second);
    }

    /**
     * The expression text is passed along with the value.
     */
    public static void checkExpression(Object value, String expression) {
        R2.g.d(value, expression);
    }

    public static void checkNotNull(Object object) {
        R2.g.b(object);
    }

    public static void checkParameter(Object value, String paramName) {
        R2.g.e(value, paramName);
    }
}
