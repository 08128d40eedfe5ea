package com.calvatro.project.exception;

import com.calvatro.project.message.ICodeMessage;

/**
 * An error whose text comes from the message bundle in the caller's locale.
 */
public class I18nException extends RuntimeException {

    private final String code;

    public I18nException(ICodeMessage message) {
        super(message.getI18n());
        this.code = message.getCode();
    }

    public String getCode() {
        return code;
    }
}
