package E2;

/** kotlin.Result.Failure: the value a failed runCatching holds in place of its result. */
public final class e_2 {

    public final Throwable exception;

    public e_2(Throwable exception) {
        this.exception = exception;
    }
}
