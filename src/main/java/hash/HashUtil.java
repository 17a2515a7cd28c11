package hash;

/** R8-outlined Kotlin code: hashCombine = a data-class hashCode step for a non-null field (the same function as C2.HashUtil.g). */
public final class HashUtil {

    public static int hashCombine(int hash, int multiplier, Object value) {
        return C2.HashUtil.g(hash, multiplier, value);
    }
}
