/*
 * Each constant uses its name as both its code and its bundle key; withParams gives a message with
 * the same code and key that also carries the values for the placeholders.
 */
package com.calvatro.project.message;

/**
 * Codes of the messages the project raises; each name is its key in the message/locale bundle.
 */
public enum CodeEnum implements ICodeMessage {
    ERROR,
    REPEAT_DATA,
    NOT_NULL,
    IMPORT_FILE_ERROR,
    IMPORT_INCORRECT_FORMAT,
    ;

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getMessage() {
        return name();
    }

    public ICodeMessage withParams(Object... params) {
        // Captured by the anonymous class; params is returned as passed, so later changes to the
        // array show through.
        CodeEnum code = this;
        return new ICodeMessage() {
            @Override
            public String getCode() {
                return code.getCode();
            }

            @Override
            public String getMessage() {
                return code.getMessage();
            }

            @Override
            public Object[] getParams() {
                return params;
            }
        };
    }
}
