package E2;

/** kotlin.Pair: i = first, j = second. */
public final class d_2 {

    public final Object i;
    public final Object j;

    public d_2(Object first, Object second) {
        this.i = first;
        this.j = second;
    }
}
