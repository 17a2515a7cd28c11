/*
 * Returns a collection's exact size, or 10 as a capacity guess for any other iterable, which is
 * never walked.
 */
package collections;

import java.util.Collection;

/** kotlin.collections.CollectionsKt: sizeOrDefault = collectionSizeOrDefault(10). */
public final class CollectionUtil {

    public static int sizeOrDefault(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
