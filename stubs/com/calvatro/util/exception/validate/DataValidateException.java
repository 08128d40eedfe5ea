/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.exception.validate;

/**
 * A value that failed a check: the message for the user and the title of the checked field.
 */
public class DataValidateException extends Exception {

    private final String title;

    public DataValidateException(String message, String title) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
