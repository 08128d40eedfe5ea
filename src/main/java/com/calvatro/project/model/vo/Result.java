package com.calvatro.project.model.vo;

/**
 * Envelope of every answer: code "0" means success, any other code an error described by message.
 */
public class Result {

    public static final String SUCCESS_CODE = "0";

    public static final String ERROR_CODE = "-1";

    public static final Result OK = new Result(SUCCESS_CODE, "success");

    public static final Result ERROR = new Result(ERROR_CODE, "error");

    private String code;

    private String message;

    /**
     * No-argument constructor used by the subclass factories, which then set code and message
     * through the setters.
     */
    public Result() {
    }

    public Result(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
