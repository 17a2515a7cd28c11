package C2;

/** R8-outlined Kotlin code: g = a data-class hashCode step for a non-null field. */
public final class HashUtil {

    public static int g(int hash, int multiplier, Object value) {
        return (value.hashCode() + hash) * multiplier;
    }
}
