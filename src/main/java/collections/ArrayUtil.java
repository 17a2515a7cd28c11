/*
 * Returns null for an empty array; a null array throws NullPointerException.
 */
package collections;

/** kotlin.collections.ArraysKt: firstOrNull(array). */
public final class ArrayUtil {

    public static <T> T firstOrNull(T[] array) {
        return array.length == 0 ? null : array[0];
    }
}
