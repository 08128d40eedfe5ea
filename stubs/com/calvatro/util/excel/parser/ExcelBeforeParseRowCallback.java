/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser;

import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Called once a sheet's columns are known, before its rows are read: colMap is column index to
 * field, titleMap field to title.
 */
public interface ExcelBeforeParseRowCallback {

    void beforeParseRow(Sheet sheet, Map<Integer, String> colMap, Map<String, String> titleMap) throws Exception;
}
