/*
 * Per-template lookups of the Excel export config, select SQL and handler name; the default file
 * name appends ".xlsx", so "orders" gives "orders.xlsx".
 */
package com.calvatro.project.support.data.expt;

import com.calvatro.util.excel.exporter.ExcelExportConfig;

public interface IDataExportConfig {

    ExcelExportConfig getConfig(String templateName);

    String getSelectSql(String templateName);

    String getHandler(String templateName);

    default String getFileName(String templateName) {
        return templateName + ".xlsx";
    }

}
