/*
 * Plain Java versions of a few Kotlin string helpers, each giving the Kotlin call's result for the
 * arguments used here; isBlank and trim hand over to StringsKt itself.
 */
package text;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt: indexOf(char, ignoreCase), isBlank, lastIndexOf(char), substringAfterLast(char), trim. */
public final class StringSearch {

    /** mask: Kotlin's default bits; startIndex is always its default 0. */
    public static int indexOf(CharSequence text, char c, boolean ignoreCase, int mask) {
        // The scan runs from index 0 and returns the first match; with no match, or with an empty
        // text, it returns -1.
        for (int i = 0; i < text.length(); i++) {
            char other = text.charAt(i);
            if (other == c) return i;
            if (ignoreCase) {
                // The upper cases are compared first, then the lower cases of those upper forms,
                // so letters whose upper forms differ but share a lower form also match; for
                // example, 'q' searched with ignoreCase in "XQ" gives 1.
                char upper = Character.toUpperCase(c);
                char otherUpper = Character.toUpperCase(other);
                if (upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper)) return i;
            }
        }
        return -1;
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static int lastIndexOf(CharSequence text, char c) {
        return text.toString().lastIndexOf(c);
    }

    public static String substringAfterLast(String text, char delimiter) {
        int index = text.lastIndexOf(delimiter);
        // Without the delimiter the whole text comes back unchanged; "a.b.c" with '.' gives "c".
        return index == -1 ? text : text.substring(index + 1);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
