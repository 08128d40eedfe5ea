/*
 * Holds the outcome of parsing an import file: the parsed rows, the parser's error collector, the
 * file name and the parse settings. It also keeps a map of per-row import errors, set later from
 * within this package. hasError and getSuccessCount read that map, and until it is set both report
 * as if no row failed.
 */
package com.calvatro.project.support.data.impt;

import com.google.common.collect.Lists;
import com.calvatro.project.support.data.model.ExcelMsg;
import com.calvatro.project.support.data.model.ExcelRow;
import com.calvatro.project.support.data.model.ISheetRow;
import com.calvatro.util.excel.parser.ExcelParseConfig;
import com.calvatro.util.excel.parser.validate.ExcelErrorCollector;

import java.util.List;
import java.util.Map;

public class DataImportResult<T> {

	private String filename;
	private List<T> data;
	private ExcelErrorCollector errorCollector;
	private ExcelParseConfig excelParseConfig;
	private Map<ISheetRow, ExcelMsg> importErrors;

	public DataImportResult(List<T> data, ExcelErrorCollector errorCollector, String filename, ExcelParseConfig excelParseConfig) {
		this.data = data;
		this.errorCollector = errorCollector;
		this.filename = filename;
		this.excelParseConfig = excelParseConfig;
	}

	public List<T> getData() {
		return data;
	}

	public ExcelErrorCollector getErrorCollector() {
		return errorCollector;
	}

	public String getFilename() {
		return filename;
	}

	public ExcelParseConfig getExcelParseConfig() {
		return excelParseConfig;
	}

	void setImportErrors(Map<ISheetRow, ExcelMsg> importErrors) {
		this.importErrors = importErrors;
	}

	public Map<ISheetRow, ExcelMsg> getImportErrors() {
		return importErrors;
	}

	public boolean hasError() {
		return importErrors != null && importErrors.size() > 0;
	}

	public int getSuccessCount() {
		if(hasError()){
			List<Integer> errorRows = Lists.newArrayList();

			// An ISheetRow fails when its own sheet and row has an error; other rows are matched
			// by row number only.
			for (ISheetRow row : importErrors.keySet()) {
				errorRows.add(row.getRow());
			}

			int count = data.size();
			// Plain items carry no row number, so the counter starts at the first configured data
			// row and advances once per item, assuming the items come from consecutive rows. With
			// data start row 2, three items and an error on row 3, the second item matches and 2
			// is returned.
			int row = excelParseConfig.getDataStartRow();
			if(data.size() > 0){
				// The first item decides the mode for the whole list. Sheet rows are looked up by
				// an ExcelRow key built from their own sheet index and row.
				boolean isSheetRow = data.get(0) instanceof ISheetRow;
				for(T t : data) {
					if (isSheetRow) {
						ISheetRow r = (ISheetRow)t;
						if(importErrors.containsKey(new ExcelRow(r.getSheetIndex(), r.getRow()))){
							count--;
						}
					} else {
						if(errorRows.contains(row)){
							count--;
						}
					}
					row++;
				}
			}

			return count;
		}
		return data.size();
	}
}
