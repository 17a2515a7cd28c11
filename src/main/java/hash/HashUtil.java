package hash;

/** R8-outlined Kotlin code: hashCombine = a data-class hashCode step for a non-null field. */
public final class HashUtil {

    public static int hashCombine(int hash, int multiplier, Object value) {
        return (value.hashCode() + hash) * multiplier;
    }
}
