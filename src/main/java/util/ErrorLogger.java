package util;

import java.util.Collections;
import java.util.Set;

/** kotlin.collections.SetsKt: setOf(element). */
public final class ErrorLogger {

    public static <T> Set<T> setOf(T element) {
        return Collections.singleton(element);
    }
}
