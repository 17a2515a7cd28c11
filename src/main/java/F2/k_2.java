package F2;

import java.util.Collection;

/** kotlin.collections.CollectionsKt: c0 = collectionSizeOrDefault(10). */
public final class k_2 {

    public static int c0(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
