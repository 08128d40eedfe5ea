/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.exception;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The exception itself when unchecked, else wrapped in a RuntimeException.
     */
    public static RuntimeException wrap2Runtime(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e);
    }
}
