package E2;

/** kotlin.Triple: i = first, j = second, k = third. */
public final class h_2 {

    public final Object i;
    public final Object j;
    public final Object k;

    public h_2(Object first, Object second, Object third) {
        this.i = first;
        this.j = second;
        this.k = third;
    }
}
