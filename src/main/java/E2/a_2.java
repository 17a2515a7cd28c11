package E2;

/** kotlin.NoWhenBranchMatchedException: thrown when a `when` over a closed set meets a value it does not list. */
public final class a_2 extends RuntimeException {

    public a_2() {
    }
}
