/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser.validate;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;

public class ExcelRowError {

    private final Row row;
    private final List<String> errors;

    public ExcelRowError(Row row, List<String> errors) {
        this.row = row;
        this.errors = errors;
    }

    public Row getRow() {
        return row;
    }

    public List<String> getErrors() {
        return errors;
    }
}
