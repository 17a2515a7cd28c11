package collections;

/** kotlin.collections.CollectionsKt: sizeOrDefault = collectionSizeOrDefault(10). */
public final class CollectionUtil {

    public static int sizeOrDefault(Iterable<?> iterable) {
        return F2.k_2.c0(iterable);
    }
}
