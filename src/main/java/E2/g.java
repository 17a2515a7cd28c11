package E2;

/** kotlin.SynchronizedLazyImpl (lazy { }): a() = getValue, runs the initializer once under a lock. */
public final class g {

    private static final Object UNINITIALIZED = new Object();

    private Q2.a_2 initializer;
    private volatile Object value = UNINITIALIZED;

    public g(Q2.a_2 initializer) {
        this.initializer = initializer;
    }

    public Object a() {
        Object v1 = value;
        if (v1 != UNINITIALIZED) {
            return v1;
        }
        synchronized (this) {
            Object v2 = value;
            if (v2 != UNINITIALIZED) {
                return v2;
            }
            Object typedValue = initializer.a();
            value = typedValue;
            initializer = null;
            return typedValue;
        }
    }
}
