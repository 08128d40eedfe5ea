/*
 * Tracks an asynchronous data import as a DataTask held by a DataTaskManager, driven by the import
 * lifecycle hooks. setUp can copy the uploaded stream to a temp file, write it to IDataStorage and
 * hand the import a fresh stream, leaving the stored path in the context under "filePath".
 * beforeImport builds and registers the task and puts it in the context under "task". onImport,
 * afterImport and onError read it back from there, so beforeImport must run first. onError works
 * out the success and failure counts and can write an error file through the same storage.
 */
package com.calvatro.project.support.data.impl;

import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.support.data.DataConst;
import com.calvatro.project.support.data.IDataStorage;
import com.calvatro.project.support.data.impt.DataImportHelper;
import com.calvatro.project.support.data.impt.DataImportResult;
import com.calvatro.project.support.data.impt.IAsyncDataImportAware;
import com.calvatro.project.support.data.impt.ImportContext;
import com.calvatro.project.support.data.task.DataTask;
import com.calvatro.project.support.data.task.DataTaskManager;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.io.Closer;
import com.calvatro.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.http.util.Asserts;

/**
 * 后台任务导入处理
 */
public class DataTaskImportAware<T> implements IAsyncDataImportAware<T> {

    /**
     * 任务管理器
     */
    private DataTaskManager dataTaskManager;

    /**
     * 保存上传文件
     */
    private boolean saveUploadFile;

    /**
     * 保存错误数据文件
     */
    private boolean saveErrorFile = true;

    /**
     * saveErrorFile=true
     * saveErrorFileOnlyErrorRows = true 导出只导出有错误的数据
     * saveErrorFileOnlyErrorRows = false 导出全部数据
     */
    private boolean saveErrorFileOnlyErrorRows = true;

    /**
     * 文件存储服务
     */
    private IDataStorage dataStorage;

    /**
     * dataStorage is not set here; until setDataStorage is called, no upload or error file is
     * written.
     */
    public DataTaskImportAware(DataTaskManager dataTaskManager) {
        this.dataTaskManager = dataTaskManager;
    }

    @Override
    public void setUp(ImportContext ctx) throws Exception {
        // 将上传文件保存到存储
        if (this.saveUploadFile && this.dataStorage != null) {
            // 导入前需要获取两次流, 因此先保存到文件
            Path tempPath = Files.createTempFile("import-data-", FileUtils.getFileExtName(ctx.getDataImportParam().getFilename()));
            File tempFile = tempPath.toFile();

            // Declared outside the try so the finally block can close them even when opening one
            // of them fails.
            OutputStream os = null;
            InputStream is = null;
            try {
                os = new FileOutputStream(tempFile);
                is = ctx.getDataImportParam().getStream();
                // The upload is read once to store it and again by the import, so it is first
                // copied whole into the temp file.
                FileUtils.pipeStream(is, os);

                FileInputStream tempIs = new FileInputStream(tempFile);
                try {
                    String filePath = dataStorage.write(ctx.getDataImportParam().getFilename(), tempIs);
                    // The original stream was used up by the copy, so the import gets a new stream
                    // over the temp file; this method does not close that stream.
                    ctx.getDataImportParam().setStream(new FileInputStream(tempFile));
                    ctx.set("filePath", filePath);
                } finally {
                    Closer.close(tempIs);
                }
            } finally {
                // Set in finally so the temp file reaches the parameters even when copying or
                // storing fails.
                ctx.getDataImportParam().getParameters().put("tempFile", tempFile);
                Closer.close(is, os);
            }
        }
    }

    @Override
    public void beforeImport(ImportContext ctx) throws Exception {
        // Fails before any task is created or registered.
        Asserts.notNull(ctx.getTaskType(), "Property taskType cannot be null");

        DataTask t = createTask(ctx);
        t.setFileName(ctx.getDataImportParam().getFilename());
        t.setTaskType(ctx.getTaskType());
        t.setType(DataConst.TYPE_IMPORT);
        t.setStatus(DataConst.STATUS_DOING);
        t.setStartTime(new Date());

        DataImportResult<T> result = ctx.getResult();
        // The total is the number of rows already parsed into the result; for example, 250 parsed
        // rows give totalCount 250, and no data gives 0.
        t.setTotalCount(result.getData() != null ? result.getData().size() : 0);
        t.setSuccessCount(0);
        t.setFailedCount(0);

        // 设置上传文件保存路径
        if (this.saveUploadFile && this.dataStorage != null) {
            // Reads the path that setUp stored, under the same condition setUp used to store it.
            t.setFilePath((String) ctx.get("filePath"));
        }

        dataTaskManager.addTask(t);
        // The later hooks cast this entry without a null check and assume it is present.
        ctx.set("task", t);
    }

    @Override
    public void onImport(ImportContext ctx, Optional<List<T>> data) throws Exception {
        DataTask t = (DataTask) ctx.get("task");
        t.setStatus(DataConst.STATUS_DOING);

        dataTaskManager.updateTask(t);
    }

    @Override
    public void afterImport(ImportContext ctx, Optional<List<T>> data) {
        DataTask t = (DataTask) ctx.get("task");
        // Only the success count comes from the result; the failed count keeps the 0 set in
        // beforeImport.
        t.setSuccessCount(ctx.getResult().getSuccessCount());
        t.setEndTime(new Date());
        t.setStatus(DataConst.STATUS_DONE);

        dataTaskManager.updateTask(t);
    }

    @Override
    public void onError(ImportContext ctx, Optional<List<T>> data) throws Exception {
        // Uses the configured default for whether the error file holds only the rows that failed.
        this.onError(ctx, data, this.saveErrorFileOnlyErrorRows);
    }

    @Override
    public void onError(ImportContext ctx, Optional<List<T>> data, boolean saveErrorFileOnlyErrorRows) throws Exception {
        DataTask t = (DataTask) ctx.get("task");
        t.setEndTime(new Date());
        t.setStatus(DataConst.STATUS_ERROR);
        t.setFailedMessage(CodeEnum.ERROR.getI18n());

        // 如果有错误结果, 则保存错误文件
        if (ctx.getResult().hasError()) {
            // 计算成功失败数
            int failedCount = ctx.getResult().getImportErrors().size();
            // For example, a total of 100 with 3 errors gives 97 successes; if there are more
            // errors than the total, the count is clamped to 0 rather than going negative.
            int successCount = t.getTotalCount() - failedCount;
            t.setSuccessCount((successCount > 0 ? successCount : 0));
            t.setFailedCount(failedCount);

            if (this.saveErrorFile && this.dataStorage != null) {
                // The storage supplies the output stream to this lambda; the lambda cannot throw
                // checked exceptions, so write errors are rethrown unchecked.
                String failedFile = this.dataStorage.write(ctx.getResult().getFilename(),
                    (os) -> {
                        try {
                            DataImportHelper.writeErrorFile(ctx.getResult(), os, saveErrorFileOnlyErrorRows);
                        } catch (Exception e) {
                            throw ExceptionUtils.wrap2Runtime(e);
                        }
                    }
                );

                t.setFailedFilePath(failedFile);
            }

            // Replaces the generic message set above once row errors are known.
            t.setFailedMessage(CodeEnum.IMPORT_FILE_ERROR.getI18n());
        } else {
            // 可展示异常, 记录失败原因
            if (ctx.getException() != null && ctx.getException() instanceof VisibleException) {
                // Only a VisibleException message is kept, and it goes into the context, not onto
                // the task.
                ctx.set("failedReason", ctx.getException().getMessage());
            }

            // 没有错误结果时, 认为失败数量为总量
            t.setFailedCount(t.getTotalCount());
            t.setSuccessCount(0);
        }

        dataTaskManager.updateTask(t);
    }

    /**
     * 创建任务
     */
    protected DataTask createTask(ImportContext ctx) {
        // Subclasses can return their own DataTask; beforeImport then fills in its fields.
        return new DataTask();
    }

    public IDataStorage getDataStorage() {
        return dataStorage;
    }

    public void setDataStorage(IDataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    public boolean isSaveUploadFile() {
        return saveUploadFile;
    }

    public void setSaveUploadFile(boolean saveUploadFile) {
        this.saveUploadFile = saveUploadFile;
    }

    public boolean isSaveErrorFile() {
        return saveErrorFile;
    }

    public void setSaveErrorFile(boolean saveErrorFile) {
        this.saveErrorFile = saveErrorFile;
    }

    public boolean isSaveErrorFileOnlyErrorRows() {
        return saveErrorFileOnlyErrorRows;
    }

    public void setSaveErrorFileOnlyErrorRows(boolean saveErrorFileOnlyErrorRows) {
        this.saveErrorFileOnlyErrorRows = saveErrorFileOnlyErrorRows;
    }

}
