package R2;

import java.util.regex.Pattern;

/**
 * A compiled regex (kotlin.text.Regex, {@code j} = its pattern). Kind 1: DuplicateFilter's
 * sanitizer. The original text is lost; runs of digits become "#", so lines that differ only in
 * numbers (seconds, counts, sizes, times) fall into one group.
 */
public final class l_2 {
    public final Pattern j;

    public l_2(int kind) {
        this.j = Pattern.compile("\\d+");
    }
}
