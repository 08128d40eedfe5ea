/*
 * Identifies a sheet row by sheet index and row number only; equals and hashCode both use exactly
 * these two fields. Because both have setters, changing one while the object sits in a HashSet or
 * serves as a HashMap key makes it unfindable there.
 */
package com.calvatro.project.support.data.model;

import java.util.Objects;

/**
 * A row of a sheet, equal to any other ExcelRow of the same sheet and row.
 */
public class ExcelRow implements ISheetRow {

    private int sheetIndex;
    private int row;

    public ExcelRow(int sheetIndex, int row) {
        this.sheetIndex = sheetIndex;
        this.row = row;
    }

    @Override
    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    @Override
    public int getSheetIndex() {
        return sheetIndex;
    }

    @Override
    public void setRow(int row) {
        this.row = row;
    }

    @Override
    public int getRow() {
        return row;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExcelRow && ((ExcelRow) o).sheetIndex == sheetIndex && ((ExcelRow) o).row == row;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sheetIndex, row);
    }
}
