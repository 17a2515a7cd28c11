/*
 * Joins an iterable's elements into one string by forwarding every argument, mask included,
 * unchanged to collections.CollectionUtils.joinToString.
 */
package lists;

/** kotlin.collections.CollectionsKt: joinToString, the same function as collections.CollectionUtils.joinToString. */
public final class IterableUtils {

    public static String joinToString(Iterable<?> iterable, CharSequence separator, CharSequence prefix, CharSequence postfix,
            kotlin.jvm.functions.Function1 transform, int mask) {
        return collections.CollectionUtils.joinToString(iterable, separator, prefix, postfix, transform, mask);
    }
}
