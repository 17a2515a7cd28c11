package collections;

import java.util.List;

/** kotlin.collections.CollectionsKt: first(List), joinToString (the same function as F2.i_2.h0). */
public final class CollectionUtils {

    public static <T> T first(List<T> list) {
        return F2.i_2.e0(list);
    }

    public static String joinToString(Iterable<?> iterable, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Q2.l_2 transform, int mask) {
        return F2.i_2.h0(iterable, separator, prefix, postfix, transform, mask);
    }
}
