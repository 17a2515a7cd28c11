/*
 * Java equivalents of Kotlin's replace and startsWith; each replace changes every occurrence and
 * is case-sensitive.
 */
package text;

/** kotlin.text.StringsKt: replace (char or string, case-sensitive), startsWith(prefix, ignoreCase). */
public final class StringUtils {

    public static String replace(String text, char oldChar, char newChar) {
        return text.replace(oldChar, newChar);
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // regionMatches with ignoreCase compares the prefix against the start of text, and returns
        // false rather than throwing when the prefix is longer than the text.
        return ignoreCase ? text.regionMatches(true, 0, prefix, 0, prefix.length()) : text.startsWith(prefix);
    }
}
