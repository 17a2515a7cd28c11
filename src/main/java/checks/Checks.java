/*
 * Static wrappers that forward equality and null checks to R2.g. checkNotNullArgument and
 * checkNotNullParameter both call the same e function, so they behave identically.
 */
package checks;

/** kotlin.jvm.internal.Intrinsics under the names app.config and MediaScanner use (the same functions as R2.g). */
public final class Checks {

    public static boolean areEqual(Object first, Object second) {
        return R2.g.a(first, second);
    }

    public static void checkNotNullArgument(Object value, String paramName) {
        R2.g.e(value, paramName);
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        R2.g.e(value, paramName);
    }

    public static void checkNotNullValue(Object value, String expression) {
        R2.g.d(value, expression);
    }
}
