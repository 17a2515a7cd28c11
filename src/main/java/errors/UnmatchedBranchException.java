/*
 * Carries no message or cause; its type alone marks the unmatched case.
 */
package errors;

/** kotlin.NoWhenBranchMatchedException: thrown when a `when` over a closed set meets a value it does not list. */
public final class UnmatchedBranchException extends RuntimeException {

    public UnmatchedBranchException() {
    }
}
