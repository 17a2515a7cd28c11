/*
 * Wraps the array without copying it, so set writes through to the array and the reverse holds
 * too; add and remove throw.
 */
package collections;

import java.util.Arrays;
import java.util.List;

/** kotlin.collections.ArraysKt: asList(array), a fixed-size list view of the array. */
public final class ListUtils {

    @SafeVarargs
    public static <T> List<T> asList(T... array) {
        return Arrays.asList(array);
    }
}
