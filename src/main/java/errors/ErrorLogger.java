package errors;

import java.util.Set;

import result.Failure;

/** Kotlin stdlib pieces: toFailure and fromThrowable = createFailure (ResultKt), setOf(vararg) (SetsKt). */
public final class ErrorLogger {

    public static Object fromThrowable(Throwable exception) {
        return new Failure(exception);
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return a0.h_2.U(elements);
    }

    public static Object toFailure(Throwable exception) {
        return new Failure(exception);
    }
}
