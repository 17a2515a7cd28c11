/*
 * Null checks and a null-safe equality test shaped like Kotlin's runtime intrinsics. Each check
 * throws NullPointerException, with a message that names the expression or parameter when one is
 * given. g always throws.
 */
package R2;

/** kotlin.jvm.internal.Intrinsics: a = areEqual, b = checkNotNull, d = checkNotNullExpressionValue, e = checkNotNullParameter, g = throwUninitializedPropertyAccessException. */
public final class g {

    public static boolean a(Object first, Object second) {
        // Two nulls are equal, and a null first argument never reaches equals, so a(null, x) is
        // true only when x is null as well.
        return first == null ? second == null : first.equals(second);
    }

    public static void b(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /** Kotlin throws UninitializedPropertyAccessException, a RuntimeException with this message. */
    public static void g(String propertyName) {
        throw new RuntimeException("lateinit property " + propertyName + " has not been initialized");
    }
}
