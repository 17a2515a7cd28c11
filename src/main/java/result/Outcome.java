/*
 * Extracts the throwable from a result value: a Failure's exception, and null for anything else,
 * null included.
 */
package result;

/** kotlin.Result: errorOf = exceptionOrNull, the exception of a Failure, else null. */
public final class Outcome {

    public static Throwable errorOf(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
