/*
 * Holds the throwable of a failed computation so it can be passed along as a plain Object result.
 */
package result;

/** kotlin.Result.Failure: the value a failed runCatching holds in place of its result. */
public final class Failure {

    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
