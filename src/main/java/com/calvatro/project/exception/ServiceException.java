package com.calvatro.project.exception;

/**
 * A checked error of a service call.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
