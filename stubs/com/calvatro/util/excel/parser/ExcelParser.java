/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser;

import com.calvatro.util.excel.parser.validate.ExcelErrorCollector;
import com.calvatro.util.exception.validate.DataValidateException;
import com.calvatro.util.value.ValueUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Reads the configured sheets of a workbook into maps or beans, one per non-blank data row (rows
 * that fail a check included); the failed cells' messages go to the error collector.
 */
public class ExcelParser {

    private final Workbook workbook;
    private final DataFormatter formatter = new DataFormatter();
    private ExcelErrorCollector errorCollector;

    public ExcelParser(Workbook workbook) {
        this.workbook = workbook;
        this.errorCollector = new ExcelErrorCollector(workbook);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public ExcelErrorCollector getExcelErrorCollector() {
        return errorCollector;
    }

    public List<Map<String, Object>> parse2Map(ExcelParseConfig cfg) throws Exception {
        return parse(cfg, null);
    }

    public <T> List<T> parse2Bean(ExcelParseConfig cfg, Class<T> type) throws Exception {
        return parse(cfg, type);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> parse(ExcelParseConfig cfg, Class<T> type) throws Exception {
        errorCollector = new ExcelErrorCollector(workbook);
        List<T> result = new ArrayList<>();
        for (int sheetIndex : cfg.getSheetIndexes()) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            Row titleRow = sheet.getRow(cfg.getTitleRow());
            Row headerRow = cfg.getHeaderRow() >= 0 ? sheet.getRow(cfg.getHeaderRow()) : titleRow;
            Map<Integer, String> colMap = new LinkedHashMap<>();
            Map<String, String> titleMap = new LinkedHashMap<>();
            Map<Integer, String> headers = new LinkedHashMap<>();
            for (int col = 0; titleRow != null && col < titleRow.getLastCellNum(); col++) {
                String title = text(titleRow.getCell(col), true);
                if (title != null) {
                    String header = headerRow == null ? title : String.valueOf(text(headerRow.getCell(col), true));
                    String name = cfg.getColMappingCallback() != null ? cfg.getColMappingCallback().doMapping(header, title) : header;
                    String field = cfg.getColNameMap().containsKey(name) || !cfg.isAutoMapColName() ? cfg.getColNameMap().get(name) : name;
                    colMap.put(col, field != null ? field : title);
                    titleMap.put(field != null ? field : title, title);
                    if (field != null) {
                        headers.put(col, header);
                    }
                }
            }
            if (cfg.getBeforeParseRowCallback() != null) {
                cfg.getBeforeParseRowCallback().beforeParseRow(sheet, colMap, titleMap);
            }
            for (int r = cfg.getDataStartRow(); r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null || headers.keySet().stream().allMatch(col -> text(row.getCell(col), true) == null)) {
                    continue;
                }
                BeanWrapper bean = type != null ? new BeanWrapperImpl(type) : null;
                Map<String, Object> values = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                for (Map.Entry<Integer, String> col : headers.entrySet()) {
                    String field = colMap.get(col.getKey());
                    Cell cell = row.getCell(col.getKey());
                    ColDataType colType = cfg.getColTypes().get(field);
                    Class<?> cellType = colType != null ? colType.getType()
                            : bean != null && bean.isWritableProperty(field) ? bean.getPropertyType(field) : null;
                    Object value = value(cell, cellType, colType, cfg);
                    try {
                        if (cfg.getValidator() != null) {
                            cfg.getValidator().validate(cell, col.getValue(), titleMap.get(field), cellType, value);
                        }
                        values.put(field, cellType != null ? ValueUtils.convert(value, cellType) : value);
                    } catch (DataValidateException e) {
                        errors.add(e.getMessage());
                    } catch (ClassCastException e) {
                        errors.add(titleMap.get(field) + ": " + e.getMessage());
                    }
                }
                if (!errors.isEmpty()) {
                    errorCollector.addError(row, errors);
                }
                if (cfg.getRowNoName() != null) {
                    values.put(cfg.getRowNoName(), r);
                }
                if (cfg.getSheetNoName() != null) {
                    values.put(cfg.getSheetNoName(), sheetIndex);
                }
                if (bean == null) {
                    result.add((T) values);
                    continue;
                }
                values.forEach((name, value) -> {
                    if (value != null && bean.isWritableProperty(name)) {
                        bean.setPropertyValue(name, value);
                    }
                });
                result.add((T) bean.getWrappedInstance());
            }
        }
        return result;
    }

    /**
     * The cell's text as shown, null when blank.
     */
    private String text(Cell cell, boolean trim) {
        String text = cell == null ? "" : formatter.formatCellValue(cell);
        text = trim ? text.trim() : text;
        return text.isEmpty() ? null : text;
    }

    /**
     * The cell's value: text as shown for text columns, else the number, date or boolean it holds;
     * text for a date column is parsed with the column's or the sheet's date pattern.
     */
    private Object value(Cell cell, Class<?> cellType, ColDataType colType, ExcelParseConfig cfg) {
        if (cell == null) {
            return null;
        }
        CellType kind = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (kind == CellType.NUMERIC && cellType != null && cellType != String.class) {
            return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
        }
        if (kind == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        }
        String text = text(cell, cfg.isAutoTrimString());
        if (text != null && cellType != null && Date.class.isAssignableFrom(cellType)) {
            String pattern = colType != null && colType.getConvertParam() != null && colType.getConvertParam().getDateFormatPattern() != null
                    ? colType.getConvertParam().getDateFormatPattern() : cfg.getDateFormat();
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        return text;
    }
}
