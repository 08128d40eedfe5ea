package com.calvatro.project.util.function;

import com.calvatro.util.exception.ExceptionUtils;

/**
 * A lambda that may throw a checked exception; the plain call rethrows it unchecked.
 */
@FunctionalInterface
public interface CheckedTriConsumer<A, B, C> {

    void acceptChecked(A a, B b, C c) throws Exception;

    default void accept(A a, B b, C c) {
        try {
            acceptChecked(a, b, c);
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }
}
