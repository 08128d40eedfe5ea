package com.calvatro.project.message;

/**
 * A message of the message/locale bundle: getMessage() is its key there, getParams() fills its
 * placeholders {0}, {1}, ...
 */
public interface ICodeMessage {

    String getCode();

    String getMessage();

    default Object[] getParams() {
        return null;
    }

    default String getI18n() {
        return Messages.getMsg(getMessage(), getParams());
    }
}
