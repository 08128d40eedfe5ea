package com.calvatro.project.util.function;

import com.calvatro.util.exception.ExceptionUtils;

/**
 * A lambda that may throw a checked exception; the plain call rethrows it unchecked.
 */
@FunctionalInterface
public interface CheckedRunnable extends Runnable {

    void runChecked() throws Exception;

    @Override
    default void run() {
        try {
            runChecked();
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }
}
