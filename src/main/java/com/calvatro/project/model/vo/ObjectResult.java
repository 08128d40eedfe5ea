/*
 * Success envelope for one value: ok sets code "0", the message of Result.OK and the data as
 * given, null included.
 */
package com.calvatro.project.model.vo;

public class ObjectResult<T> extends Result {

    private T data;

    public static <T> ObjectResult<T> ok(T data) {
        ObjectResult<T> result = new ObjectResult<>();
        result.setCode(SUCCESS_CODE);
        result.setMessage(OK.getMessage());
        result.setData(data);
        return result;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
