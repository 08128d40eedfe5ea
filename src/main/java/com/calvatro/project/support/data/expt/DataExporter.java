/*
 * Runs exports in the background. exportData resolves the export type, its Excel config and a
 * default file name on the calling thread, fills an ExportContext and calls beforeExport. It then
 * submits one task to the configured executor. That task calls onExport, builds an ExcelExporter
 * fed by a page supplier, lets the handler write and return the file path, stores the row count
 * and calls afterExport; on failure it stores the exception and calls onError. The context is
 * returned at once and is filled in later by the pool thread. Instances are made only through
 * Builder, and every context gets the shared static IO pool.
 */
package com.calvatro.project.support.data.expt;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvatro.project.support.data.model.DataExportParam;
import com.calvatro.util.excel.exporter.ExcelExportConfig;
import com.calvatro.util.excel.exporter.ExcelExporter;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.http.util.Asserts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 实际通用导出逻辑实现类：按页取数据写入Excel，由处理器保存文件，导出过程通知 IAsyncDataExportAware
 */
public class DataExporter {

    private static Logger logger = LoggerFactory.getLogger(DataExporter.class);

    /**
     * 文件读写（管道的读端）用的线程池，与导出任务的线程池分开，导出任务占满线程时也不会互相等待
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("data-export-io-%s").setDaemon(true).build());

    /**
     * This is the default page size when the Builder does not set one.
     */
    public static final int PAGE_SIZE = 1000;

    /**
     * The page size serves as the limit of each listExportData call, as the step of the start
     * offset, and as the size the default breaker compares against.
     */
    private int pageSize = PAGE_SIZE;
    /**
     * The executor has no default, so it must be set through asyncExecutor before any export.
     */
    private ExecutorService executor;
    /**
     * Supplies the handler bean name, the ExcelExportConfig and the default file name for each
     * export type.
     */
    private IDataExportConfig dataExportConfig;
    // 默认取到不满一页时停止
    private IDataExportBreaker breaker = new IDataExportBreaker() {
        @Override
        public <T> boolean isBreak(List<T> currentData, int pageSize, int start, DataExportParam param, ExportContext context) {
            // With a page size of 1000, a page of 999 rows stops the export. A full last page
            // leads to one more call, which returns an empty list and stops it.
            return currentData.size() < pageSize;
        }
    };

    /**
     * The constructor is private, so Builder is the only way to create and configure an instance.
     */
    private DataExporter() {
    }

    public String getThreadStatus() {
        // For a ThreadPoolExecutor this string includes the pool size and the active, queued and
        // completed task counts.
        return executor.toString();
    }

    /**
     * 按导出类型异步导出，处理器为导出配置 handler 指定的bean
     */
    @SuppressWarnings("unchecked")
    public <T> ExportContext exportData(String type, DataExportParam param) throws Exception {
        Asserts.notNull(type, "Property exportType cannot be null");
        // The handler is looked up by the bean name that the config maps to this type.
        return exportData((IAsyncDataExportHandler<T>) SpringApplicationContext.getBean(dataExportConfig.getHandler(type)), param);
    }

    /**
     * 异步导出：配置在调用线程读取，数据查询、写文件在线程池中执行
     */
    public <T> ExportContext exportData(IAsyncDataExportHandler<T> handler, DataExportParam param) throws Exception {
        Asserts.notNull(dataExportConfig, "Property dataExportConfig cannot be null");
        String exportType = handler.getExportType();
        if (exportType == null) {
            // When the handler names no export type, the task type is used in its place.
            exportType = handler.getTaskType(param);
        }
        Asserts.notNull(exportType, "Property handler.exportType cannot be null");
        ExcelExportConfig cfg = dataExportConfig.getConfig(exportType);
        // A file name set by the caller is kept; only a blank one is replaced by the configured
        // default.
        if (!StringUtils.hasText(param.getExportFileName())) {
            param.setExportFileName(dataExportConfig.getFileName(exportType));
        }

        ExportContext ctx = new ExportContext();
        ctx.setDataExportParam(param);
        ctx.setAsyncExecutor(IO_EXECUTOR);
        ctx.setExportType(exportType);
        // The context is fully filled before beforeExport, so the aware object sees the type, task
        // type, parameters and IO pool.
        ctx.setTaskType(handler.getTaskType(param));
        IAsyncDataExportAware aware = handler.getAsyncDataExportAware();
        // This runs on the calling thread: if it throws, the exception reaches the caller and no
        // task is submitted.
        aware.beforeExport(ctx);
        // If the executor rejects the task, execute throws to the caller after beforeExport has
        // already run.
        executor.execute(() -> {
            try {
                aware.onExport(ctx);
                ExcelExporter exporter = new ExcelExporter(cfg, pages(handler, param, ctx));
                ctx.setFilePath(handler.exportData(exporter, cfg, ctx));
                // The total is read only after the handler returns, so it counts every row the
                // handler made the exporter write.
                ctx.setResult(new DataExportResult(exporter.getTotal()));
                aware.afterExport(ctx);
            } catch (Exception e) {
                logger.error("导出数据时发生异常", e);
                ctx.setException(e);
                try {
                    // A failure in onError is logged and dropped, so the original exception stays
                    // on the context.
                    aware.onError(ctx);
                } catch (Exception se) {
                    logger.error("处理导出错误时发生异常", se);
                }
            }
        });
        // The method returns before the task ends; filePath, result and exception appear on the
        // context later.
        return ctx;
    }

    /**
     * 逐页取数据，遇到空页或 breaker 判断结束后不再取
     */
    private <T> Supplier<List<?>> pages(IAsyncDataExportHandler<T> handler, DataExportParam param, ExportContext ctx) {
        // One-element arrays give the lambda mutable state. Each call to pages creates fresh
        // state, so every export starts at offset 0.
        int[] start = {0};
        boolean[] end = {false};
        return () -> {
            if (end[0]) {
                return null;
            }
            // With a page size of 1000 and 2500 rows, the calls use start 0, 1000 and 2000. The
            // third returns 500 rows and ends the export, and any later call returns null without
            // a query.
            List<T> data = handler.listExportData(start[0], pageSize, param, ctx);
            // A null or empty page stops the export before the breaker is asked, so a breaker
            // never sees one.
            end[0] = data == null || data.isEmpty() || breaker.isBreak(data, pageSize, start[0], param, ctx);
            // start advances by the page size whatever the page held.
            start[0] += pageSize;
            return data;
        };
    }

    public static class Builder {

        /**
         * build returns this same instance, so a setter called after build changes the exporter
         * already returned.
         */
        private DataExporter exporter = new DataExporter();

        public static Builder create() {
            return new Builder();
        }

        public Builder dataExportConfig(IDataExportConfig dataExportConfig) {
            exporter.dataExportConfig = dataExportConfig;
            return this;
        }

        public Builder asyncExecutor(ExecutorService executor) {
            exporter.executor = executor;
            return this;
        }

        public Builder breaker(IDataExportBreaker breaker) {
            // This replaces the default stop rule, under which a short page ends the export.
            exporter.breaker = breaker;
            return this;
        }

        public Builder pageSize(int pageSize) {
            exporter.pageSize = pageSize;
            return this;
        }

        public DataExporter build() {
            return exporter;
        }
    }
}
