package com.calvatro.project.exception;

/**
 * An error whose message may be shown to the user as it is.
 */
public class VisibleException extends RuntimeException {

    public VisibleException(String message) {
        super(message);
    }
}
