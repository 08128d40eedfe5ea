/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel;

import com.calvatro.util.excel.parser.ExcelParser;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Excels {

    private Excels() {
    }

    /**
     * Reads the whole workbook (POI tells the format from the content).
     */
    public static ExcelParser newExcelParser(InputStream in, ExcelFileType type) throws Exception {
        return new ExcelParser(WorkbookFactory.create(in));
    }
}
