/*
 * Streams the exported workbook straight into storage instead of building it in memory. The
 * exporter writes into one end of a pipe while the storage write reads the other end. The String
 * returned by storage becomes the export result. Subclasses supply the storage and the data
 * listing.
 */
package com.calvatro.project.support.data.impl;

import com.calvatro.project.support.data.IDataStorage;
import com.calvatro.project.support.data.expt.ExportContext;
import com.calvatro.project.support.data.expt.IAsyncDataExportHandler;
import com.calvatro.util.excel.exporter.ExcelExportConfig;
import com.calvatro.util.excel.exporter.ExcelExporter;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.io.IOUtils;

public abstract class DataTaskExportHandler<T> implements IAsyncDataExportHandler<T> {

    @Override
    public String exportData(ExcelExporter exporter, ExcelExportConfig cfg, ExportContext ctx) throws Exception {
        // Both lambdas wrap checked exceptions as runtime ones because they cannot throw them. The
        // flush pushes buffered bytes to the reading side before the output ends.
        return IOUtils.pipeStream(ctx.getAsyncExecutor()
                , is -> {
                    try {
                        return getDataStorage().write(ctx.getDataExportParam().getExportFileName(), is);
                    } catch (Exception e) {
                        throw ExceptionUtils.wrap2Runtime(e);
                    }
                }
                , os -> {
                    try {
                        exporter.export(os);
                        os.flush();
                    } catch (Exception e) {
                        throw ExceptionUtils.wrap2Runtime(e);
                    }
                });
    }

    protected abstract IDataStorage getDataStorage();


}
