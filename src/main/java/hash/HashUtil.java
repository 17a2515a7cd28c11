/*
 * Steps for building data-class hash codes. Each step adds one field's hash to the running hash
 * and multiplies by the multiplier; int overflow wraps silently.
 */
package hash;

/** R8-outlined Kotlin code: the hashCode steps of data classes, each (hash of the value + hash) * multiplier. */
public final class HashUtil {

    /** For a non-null field. */
    public static int hashCombine(int hash, int multiplier, Object value) {
        // value must not be null, or hashCode throws NullPointerException.
        return (value.hashCode() + hash) * multiplier;
    }

    /** For a field that may be null, which hashes as 0. */
    public static int hashCombineNullable(int hash, int multiplier, Object value) {
        // Example: a null value with hash 5 and multiplier 31 gives (0 + 5) * 31 = 155.
        return (java.util.Objects.hashCode(value) + hash) * multiplier;
    }

    public static int hashCombineInt(int value, int hash, int multiplier) {
        // Integer.hashCode is the value itself, so 7 with hash 1 and multiplier 31 gives 248.
        return (Integer.hashCode(value) + hash) * multiplier;
    }

    public static int hashCombineLong(long value, int hash, int multiplier) {
        // Long.hashCode XORs the high and low 32-bit halves.
        return (Long.hashCode(value) + hash) * multiplier;
    }
}
