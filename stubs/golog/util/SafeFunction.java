/*
 * Stand-in for the outside library golog (golog.util.SafeFunction), written from its caller in this
 * project: a function that may throw checked exceptions.
 */
package golog.util;

public final class SafeFunction {

    private SafeFunction() {
    }

    @FunctionalInterface
    public interface DirtyFunction<T, R> {

        R apply(T t) throws Exception;
    }
}
