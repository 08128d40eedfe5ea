/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser;

/**
 * Turns a column's header and title into the name looked up in the column name map.
 */
public interface ExcelColMappingCallback {

    String doMapping(String header, String title);
}
