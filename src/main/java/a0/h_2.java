package a0;

import android.os.Handler;

import androidx.core.os.HandlerCompat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Kotlin stdlib pieces: J = listOf(element), U = setOf(vararg), g = build(ListBuilder), o = createFailure; L = HandlerCompat.postDelayed. */
public final class h_2 {

    public static <T> List<T> J(T element) {
        return Collections.singletonList(element);
    }

    public static boolean L(Handler handler, Runnable runnable, Object token, long delayMillis) {
        return HandlerCompat.postDelayed(handler, runnable, token, delayMillis);
    }

    @SafeVarargs
    public static <T> Set<T> U(T... elements) {
        switch (elements.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(elements[0]);
            default:
                Set<T> set = new LinkedHashSet<>();
                Collections.addAll(set, elements);
                return set;
        }
    }

    public static <E> List<E> g(List<E> builder) {
        return ((G2.c_2<E>) builder).build();
    }

    public static Object o(Throwable exception) {
        return new E2.e_2(exception);
    }
}
