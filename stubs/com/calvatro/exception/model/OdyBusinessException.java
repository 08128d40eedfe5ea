/*
 * Stand-in for the maker's exception library, written from its callers in this project.
 */
package com.calvatro.exception.model;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A business error by code; its message is the code's text in codes.properties beside this class
 * (placeholders {0}... filled from the params), or the code itself.
 */
public class OdyBusinessException extends RuntimeException {

    private final String code;
    private final Object[] params;

    public OdyBusinessException(String code, Object... params) {
        this((Throwable) null, code, params);
    }

    public OdyBusinessException(Throwable cause, String code, Object... params) {
        super(text(code, params), cause);
        this.code = code;
        this.params = params;
    }

    public String getCode() {
        return code;
    }

    public Object[] getParams() {
        return params;
    }

    private static String text(String code, Object[] params) {
        try {
            String text = ResourceBundle.getBundle("com/calvatro/exception/model/codes", LocaleContextHolder.getLocale()).getString(code);
            return MessageFormat.format(text, params);
        } catch (MissingResourceException e) {
            return code;
        }
    }
}
