/*
 * Success envelope for a list: ok sets code "0", the message of Result.OK ("success") and the
 * given list, which may be null.
 */
package com.calvatro.project.model.vo;

import java.util.List;

public class ListResult<T> extends Result {

    private List<T> data;

    public static <T> ListResult<T> ok(List<T> data) {
        ListResult<T> result = new ListResult<>();
        result.setCode(SUCCESS_CODE);
        result.setMessage(OK.getMessage());
        result.setData(data);
        return result;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
