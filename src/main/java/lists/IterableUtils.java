package lists;

/** kotlin.collections.CollectionsKt: joinToString, the same function as F2.i_2.h0. */
public final class IterableUtils {

    public static String joinToString(Iterable<?> iterable, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Q2.l_2 transform, int mask) {
        return F2.i_2.h0(iterable, separator, prefix, postfix, transform, mask);
    }
}
