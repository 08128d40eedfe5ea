/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser.validate;

import com.calvatro.util.exception.validate.DataValidateException;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Checks each read cell; a DataValidateException marks the cell's row as failed with its message.
 */
public interface ExcelValidator {

    void validate(Cell cell, String header, String title, Class<?> cellType, Object cellValue) throws DataValidateException;
}
