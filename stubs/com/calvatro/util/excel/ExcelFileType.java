/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel;

/**
 * The workbook formats read, named by their file extensions.
 */
public enum ExcelFileType {
    XLS, XLSX
}
