package com.calvatro.project.support.data.expt;

import com.calvatro.project.support.data.model.DataExportParam;
import com.calvatro.util.excel.exporter.ExcelExportConfig;
import com.calvatro.util.excel.exporter.ExcelExporter;

import java.util.List;

/**
 * Extends a data export handler with an asynchronous export that writes the workbook and returns a
 * String result. It also adds a context-aware page query that by default ignores the context and
 * calls the three-argument listExportData, and a getter for the lifecycle callbacks.
 */
public interface IAsyncDataExportHandler<T> extends IDataExportHandler<T> {

    String exportData(ExcelExporter exporter, ExcelExportConfig config, ExportContext context) throws Exception;

    default List<T> listExportData(int start, int limit, DataExportParam param, ExportContext context) {
        return listExportData(start, limit, param);
    }

    IAsyncDataExportAware getAsyncDataExportAware();
}
