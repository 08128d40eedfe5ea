/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser.validate;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The failed rows of one parse, in reading order, and the workbook they belong to.
 */
public class ExcelErrorCollector {

    private final Workbook workbook;
    private final List<ExcelRowError> rows = new ArrayList<>();

    public ExcelErrorCollector(Workbook workbook) {
        this.workbook = workbook;
    }

    public void addError(Row row, List<String> errors) {
        rows.add(new ExcelRowError(row, errors));
    }

    public boolean hasAnyError() {
        return !rows.isEmpty();
    }

    public Iterable<ExcelRowError> getRowIterator() {
        return rows;
    }

    public Workbook getWorkbook() {
        return workbook;
    }
}
