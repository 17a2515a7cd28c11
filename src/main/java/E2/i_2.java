package E2;

/** kotlin.Unit: b = the single instance. */
public final class i_2 {

    public static final i_2 b = new i_2();

    private i_2() {
    }
}
