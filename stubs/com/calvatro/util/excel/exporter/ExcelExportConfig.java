/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.exporter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * How rows are written: the columns in the order they are mapped (by title, or at a fixed column
 * index), their types and styles; startRow is the zero-based row of the header; maxDataRows (0 = no
 * limit) rows per sheet, then a new sheet when autoBreak is on, else the rest is left out.
 */
public class ExcelExportConfig {

    private int startRow;
    private int maxDataRows;
    private String sheetName = "Sheet";
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";
    private boolean autoSizeColumn;
    private boolean autoBreak;
    private boolean writeHeader = true;
    private final Map<String, Class<?>> colTypes = new LinkedHashMap<>();
    private final Map<String, BiConsumer<CellStyle, Cell>> colStyles = new LinkedHashMap<>();
    private final Map<String, Integer> colIndexes = new LinkedHashMap<>();
    private final Map<String, String> colNames = new LinkedHashMap<>();

    public ExcelExportConfig mapColType(String field, Class<?> type) {
        colTypes.put(field, type);
        return this;
    }

    public ExcelExportConfig mapColStyle(String field, BiConsumer<CellStyle, Cell> style) {
        colStyles.put(field, style);
        return this;
    }

    public ExcelExportConfig mapColIndex(String field, int col) {
        colIndexes.put(field, col);
        return this;
    }

    public ExcelExportConfig mapColName(String field, String title) {
        colNames.put(field, title);
        return this;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getMaxDataRows() {
        return maxDataRows;
    }

    public void setMaxDataRows(int maxDataRows) {
        this.maxDataRows = maxDataRows;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public boolean isAutoSizeColumn() {
        return autoSizeColumn;
    }

    public void setAutoSizeColumn(boolean autoSizeColumn) {
        this.autoSizeColumn = autoSizeColumn;
    }

    public boolean isAutoBreak() {
        return autoBreak;
    }

    public void setAutoBreak(boolean autoBreak) {
        this.autoBreak = autoBreak;
    }

    public boolean isWriteHeader() {
        return writeHeader;
    }

    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }

    public Map<String, Class<?>> getColTypes() {
        return colTypes;
    }

    public Map<String, BiConsumer<CellStyle, Cell>> getColStyles() {
        return colStyles;
    }

    public Map<String, Integer> getColIndexes() {
        return colIndexes;
    }

    public Map<String, String> getColNames() {
        return colNames;
    }
}
