package errors;

import java.util.Set;

import result.Failure;

import kotlin.collections.SetsKt;

/** Kotlin stdlib pieces: toFailure and fromThrowable = createFailure (ResultKt), setOf(vararg) (SetsKt). */
public final class ErrorLogger {

    public static Object fromThrowable(Throwable exception) {
        return new Failure(exception);
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }

    public static Object toFailure(Throwable exception) {
        return new Failure(exception);
    }
}
