/*
 * Static Java entry points to Kotlin's first and joinToString, using the default-argument bit mask
 * for the optional parameters.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** kotlin.collections.CollectionsKt: first(List), joinToString. */
public final class CollectionUtils {

    public static <T> T first(List<T> list) {
        return CollectionsKt.first(list);
    }

    /**
     * joinToString with limit -1 (no truncation). Each bit of mask puts a parameter back to its
     * default: 1 separator ", ", 2 prefix "", 4 postfix "", 32 transform null.
     */
    public static String joinToString(Iterable<?> iterable, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int mask) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        // Mask bits 8 and 16 have no effect: limit is always -1 and truncated is always "...",
        // which only appears when a limit is set. For example, mask 3 gives ", " as separator and
        // "" as prefix, whatever was passed.
        if ((mask & 32) != 0) transform = null;
        return CollectionsKt.joinToString(iterable, separator, prefix, postfix, -1, "...", transform);
    }
}
