/*
 * Records each asynchronous export as a DataTask through DataTaskManager. beforeExport creates and
 * stores the task and puts it into the context under "task". onExport, afterExport and onError
 * read it back from there and update it, so beforeExport must run first on the same context.
 */
package com.calvatro.project.support.data.impl;

import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.support.data.DataConst;
import com.calvatro.project.support.data.expt.ExportContext;
import com.calvatro.project.support.data.expt.IAsyncDataExportAware;
import com.calvatro.project.support.data.task.DataTask;
import com.calvatro.project.support.data.task.DataTaskManager;

import java.util.Date;

import org.apache.http.util.Asserts;

public class DataTaskExportAware implements IAsyncDataExportAware {

    private DataTaskManager dataTaskManager;

    public DataTaskExportAware(DataTaskManager dataTaskManager) {
        this.dataTaskManager = dataTaskManager;
    }

    /**
     * Rejects a context without taskType, then persists a fresh export task in DOING state with
     * all three counters at zero.
     */
    @Override
    public void beforeExport(ExportContext ctx) throws Exception {

        Asserts.notNull(ctx.getTaskType(), "Property taskType cannot be null");
        DataTask t = createTask(ctx);
        t.setTaskType(ctx.getTaskType());
        t.setType(DataConst.TYPE_EXPORT);
        t.setStatus(DataConst.STATUS_DOING);
        t.setStartTime(new Date());

        t.setTotalCount(0);
        t.setSuccessCount(0);
        t.setFailedCount(0);

        // The generated id is written back so later updateTask calls change this stored task.
        Long id = dataTaskManager.addTask(t);
        t.setId(id);

        ctx.set("task", t);
    }

    @Override
    public void afterExport(ExportContext ctx) {

        DataTask t = (DataTask) ctx.get("task");
        t.setTotalCount(ctx.getResult().getTotal());
        t.setFileName(ctx.getDataExportParam().getExportFileName());
        t.setFilePath(ctx.getFilePath());
        // Success count is set equal to the total, so no per-row failures are recorded for a
        // finished export.
        t.setSuccessCount(t.getTotalCount());
        t.setEndTime(new Date());
        t.setStatus(DataConst.STATUS_DONE);
        dataTaskManager.updateTask(t);
    }

    @Override
    public void onError(ExportContext ctx) throws Exception {
        DataTask t = (DataTask) ctx.get("task");
        t.setEndTime(new Date());
        t.setStatus(DataConst.STATUS_ERROR);
        t.setFailedMessage(CodeEnum.ERROR.getI18n());
        // The task keeps the generic error text; only a VisibleException's message is kept, in the
        // context under "failedReason", not on the task.
        if (ctx.getException() != null && ctx.getException() instanceof VisibleException) {
            ctx.set("failedReason", ctx.getException().getMessage());
        }

        // Copies the task's current total, which is the zero set in beforeExport unless something
        // updated it since.
        t.setFailedCount(t.getTotalCount());
        t.setSuccessCount(0);

        dataTaskManager.updateTask(t);
    }

    /**
     * Sets the task back to DOING and persists that state.
     */
    @Override
    public void onExport(ExportContext ctx) throws Exception {
        DataTask t = (DataTask) ctx.get("task");
        t.setStatus(DataConst.STATUS_DOING);
        dataTaskManager.updateTask(t);
    }

    /**
     * Subclasses can override this to return a DataTask subtype; beforeExport still fills in the
     * common fields.
     */
    protected DataTask createTask(ExportContext ctx) {
        return new DataTask();
    }
}
