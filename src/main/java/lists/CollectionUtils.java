package lists;

import java.util.List;

/** kotlin.collections.CollectionsKt: listOf(vararg elements), the same function as F2.j_2.b0. */
public final class CollectionUtils {

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return F2.j_2.b0(elements);
    }
}
