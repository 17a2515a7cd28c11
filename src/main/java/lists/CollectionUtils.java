/*
 * Wraps its varargs in a List through Kotlin's listOf, keeping their order.
 */
package lists;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.CollectionsKt: listOf(vararg elements). */
public final class CollectionUtils {

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
