package F2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** kotlin.collections.CollectionsKt: b0 = listOf(vararg elements). */
public final class j_2 {

    @SafeVarargs
    public static <T> List<T> b0(T... elements) {
        return elements.length > 0 ? Arrays.asList(elements) : Collections.emptyList();
    }
}
