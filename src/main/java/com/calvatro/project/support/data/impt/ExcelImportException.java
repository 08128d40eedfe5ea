/*
 * Carries per-row import errors: the message is built from the list by
 * DataImportHelper.getErrorMessage, and the same list stays available through getErrors for
 * per-row display.
 */
package com.calvatro.project.support.data.impt;

import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.support.data.model.ExcelMsg;

import java.util.List;

/**
 * 导入数据有错误：每行的错误信息
 */
public class ExcelImportException extends VisibleException {

    private final List<ExcelMsg> errors;

    public ExcelImportException(List<ExcelMsg> errors) {
        super(DataImportHelper.getErrorMessage(errors));
        this.errors = errors;
    }

    public List<ExcelMsg> getErrors() {
        return errors;
    }
}
