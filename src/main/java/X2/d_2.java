package X2;

import java.util.ArrayList;
import java.util.List;

/** kotlin.text.StringsKt: Y0 = isBlank, Z0 = lastIndexOf(char), d1 = split(vararg chars), e1 = split(vararg strings, limit), f1 = substringAfter(char, missing), i1 = trim. */
public final class d_2 {

    public static boolean Y0(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    public static int Z0(CharSequence text, char c) {
        return text.toString().lastIndexOf(c);
    }

    public static List<String> d1(CharSequence text, char[] delimiters) {
        String[] strings = new String[delimiters.length];
        for (int i = 0; i < delimiters.length; i++) strings[i] = String.valueOf(delimiters[i]);
        return split(text, strings, 0);
    }

    /** mask bit 4 puts limit back to its default 0; ignoreCase is always false. */
    public static List<String> e1(CharSequence text, String[] delimiters, int limit, int mask) {
        if ((mask & 4) != 0) limit = 0;
        return split(text, delimiters, limit);
    }

    public static String f1(String text, char delimiter, String missingDelimiterValue) {
        int index = text.indexOf(delimiter);
        return index == -1 ? missingDelimiterValue : text.substring(index + 1);
    }

    public static CharSequence i1(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && isWhitespace(text.charAt(start))) start++;
        while (end >= start && isWhitespace(text.charAt(end))) end--;
        return text.subSequence(start, end + 1);
    }

    // Kotlin's Char.isWhitespace also counts Unicode space separators such as U+00A0.
    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    // Pieces between delimiters, empty ones kept. At each position the first delimiter in array
    // order that matches wins; an empty delimiter matches between every two characters. With
    // limit > 0 the last piece holds the rest of the text.
    private static List<String> split(CharSequence text, String[] delimiters, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
        String s = text.toString();
        List<String> result = new ArrayList<>(limit > 0 ? Math.min(limit, 10) : 10);
        int start = 0;
        int searchFrom = 0;
        while (limit == 0 || result.size() < limit - 1) {
            int at = -1;
            int length = 0;
            for (int i = searchFrom; i <= s.length() && at < 0; i++) {
                for (String delimiter : delimiters) {
                    if (s.startsWith(delimiter, i)) {
                        at = i;
                        length = delimiter.length();
                        break;
                    }
                }
            }
            if (at < 0) break;
            result.add(s.substring(start, at));
            start = at + length;
            searchFrom = length == 0 ? start + 1 : start;
        }
        result.add(s.substring(start));
        return result;
    }
}
