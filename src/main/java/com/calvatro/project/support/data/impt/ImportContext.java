/*
 * Carries one asynchronous import across its callbacks: parameters, executor, import and task
 * types, the parsed result, any exception and the POI Workbook, plus BaseContext<String, Object>
 * key-value storage. Unlike the export context, failure is also read from the result, so a result
 * with error rows makes hasError true even with no exception.
 */
package com.calvatro.project.support.data.impt;

import com.calvatro.project.support.data.model.DataImportParam;
import com.calvatro.util.BaseContext;

import java.util.concurrent.ExecutorService;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 一次异步导入的上下文：参数、解析结果、异常，以及各回调之间传递的值
 */
public class ImportContext extends BaseContext<String, Object> {

    private DataImportParam dataImportParam;
    private ExecutorService asyncExecutor;
    private String importType;
    private String taskType;
    private DataImportResult<?> result;
    private Exception exception;
    /**
     * Kept beside the result so later callbacks can reach the parsed workbook; nothing here closes
     * it.
     */
    private Workbook workbook;

    /**
     * 导入出现异常，或结果中有错误行（此时已调用 onError，不再调用 afterImport）
     */
    public boolean hasError() {
        // && binds tighter than ||, so this is exception != null || (result != null &&
        // result.hasError()); a null result alone is not an error.
        return exception != null || result != null && result.hasError();
    }

    public DataImportParam getDataImportParam() {
        return dataImportParam;
    }

    public void setDataImportParam(DataImportParam dataImportParam) {
        this.dataImportParam = dataImportParam;
    }

    public ExecutorService getAsyncExecutor() {
        return asyncExecutor;
    }

    public void setAsyncExecutor(ExecutorService asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * Unchecked cast: the caller chooses T, so a mismatch with what setResult stored fails only
     * later, as a ClassCastException where a row is used.
     */
    @SuppressWarnings("unchecked")
    public <T> DataImportResult<T> getResult() {
        return (DataImportResult<T>) result;
    }

    public void setResult(DataImportResult<?> result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }
}
