/*
 * Holds the state of one asynchronous export as it passes between callbacks: the caller's
 * parameters, the file executor, the export and task types, the result, the written file's path
 * and any exception, with BaseContext<String, Object> adding key-value storage for anything else.
 * Failure is read only from the stored exception, so a step that fails must call setException for
 * later steps to see it.
 */
package com.calvatro.project.support.data.expt;

import com.calvatro.project.support.data.model.DataExportParam;
import com.calvatro.util.BaseContext;

import java.util.concurrent.ExecutorService;

/**
 * 一次异步导出的上下文：参数、结果、文件路径、异常，以及各回调之间传递的值
 */
public class ExportContext extends BaseContext<String, Object> {

    private DataExportParam dataExportParam;
    private ExecutorService asyncExecutor;
    private String exportType;
    private String taskType;
    /**
     * Stays null until a result is set; a failed export may leave it null.
     */
    private DataExportResult result;
    private String filePath;
    private Exception exception;

    /**
     * True only when an exception was stored; the result plays no part, unlike the import context.
     */
    public boolean hasError() {
        return exception != null;
    }

    public DataExportParam getDataExportParam() {
        return dataExportParam;
    }

    public void setDataExportParam(DataExportParam dataExportParam) {
        this.dataExportParam = dataExportParam;
    }

    /**
     * 文件读写用的线程池（与执行导出任务的线程池分开）
     */
    public ExecutorService getAsyncExecutor() {
        return asyncExecutor;
    }

    public void setAsyncExecutor(ExecutorService asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public DataExportResult getResult() {
        return result;
    }

    public void setResult(DataExportResult result) {
        this.result = result;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
