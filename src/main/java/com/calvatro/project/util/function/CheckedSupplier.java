package com.calvatro.project.util.function;

import com.calvatro.util.exception.ExceptionUtils;

import java.util.function.Supplier;

/**
 * A lambda that may throw a checked exception; the plain call rethrows it unchecked.
 */
@FunctionalInterface
public interface CheckedSupplier<T> extends Supplier<T> {

    T getChecked() throws Exception;

    @Override
    default T get() {
        try {
            return getChecked();
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }
}
