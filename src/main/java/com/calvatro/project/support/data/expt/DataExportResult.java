/*
 * An immutable row count, taken from the ExcelExporter after the handler has written the file.
 */
package com.calvatro.project.support.data.expt;

/**
 * 导出结果：写入文件的行数
 */
public class DataExportResult {

    private final int total;

    public DataExportResult(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }
}
