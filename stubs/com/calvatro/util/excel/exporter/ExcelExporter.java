/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.exporter;

import com.calvatro.util.BeanUtils;
import com.calvatro.util.value.ValueUtils;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes rows (maps or beans) into an .xlsx workbook, pulling them page by page from the supplier
 * until it gives null or an empty page. Without mapped columns the first row's keys are the columns.
 */
public class ExcelExporter {

    private final ExcelExportConfig cfg;
    private final Supplier<List<?>> pages;
    private int total;

    public ExcelExporter(ExcelExportConfig cfg, Supplier<List<?>> pages) {
        this.cfg = cfg;
        this.pages = pages;
    }

    /**
     * The rows written by the last export.
     */
    public int getTotal() {
        return total;
    }

    @SuppressWarnings("unchecked")
    public void export(OutputStream os) throws Exception {
        total = 0;
        try (Workbook wb = new XSSFWorkbook()) {
            Map<String, Integer> columns = columns();
            Map<String, CellStyle> styles = new HashMap<>();
            Sheet sheet = null;
            int rowNum = 0;
            List<?> page;
            pages:
            while ((page = pages.get()) != null && !page.isEmpty()) {
                for (Object item : page) {
                    Map<String, Object> values = item instanceof Map ? (Map<String, Object>) item : BeanUtils.bean2Map(item);
                    if (columns.isEmpty()) {
                        values.keySet().forEach(field -> columns.put(field, columns.size()));
                    }
                    if (sheet == null || cfg.getMaxDataRows() > 0 && total % cfg.getMaxDataRows() == 0) {
                        if (sheet != null && !cfg.isAutoBreak()) {
                            break pages;
                        }
                        sheet = newSheet(wb, columns);
                        rowNum = sheet.getLastRowNum() + 1;
                    }
                    Row row = sheet.createRow(rowNum++);
                    for (Map.Entry<String, Integer> col : columns.entrySet()) {
                        Cell cell = row.createCell(col.getValue());
                        Class<?> type = cfg.getColTypes().get(col.getKey());
                        setValue(cell, type != null ? ValueUtils.convert(values.get(col.getKey()), type) : values.get(col.getKey()));
                        if (cfg.getColStyles().containsKey(col.getKey())) {
                            cell.setCellStyle(styles.computeIfAbsent(col.getKey(), field -> {
                                CellStyle style = wb.createCellStyle();
                                cfg.getColStyles().get(field).accept(style, cell);
                                return style;
                            }));
                        }
                    }
                    total++;
                }
            }
            if (sheet == null) {
                sheet = newSheet(wb, columns);
            }
            for (int i = 0; cfg.isAutoSizeColumn() && i < wb.getNumberOfSheets(); i++) {
                for (int col : columns.values()) {
                    wb.getSheetAt(i).autoSizeColumn(col);
                }
            }
            wb.write(os);
        }
    }

    private Map<String, Integer> columns() {
        Map<String, Integer> columns = new LinkedHashMap<>();
        cfg.getColNames().keySet().forEach(field -> columns.put(field, columns.size()));
        columns.putAll(cfg.getColIndexes());
        return columns;
    }

    private Sheet newSheet(Workbook wb, Map<String, Integer> columns) {
        int n = wb.getNumberOfSheets();
        Sheet sheet = wb.createSheet(n == 0 ? cfg.getSheetName() : cfg.getSheetName() + (n + 1));
        if (cfg.isWriteHeader() && !cfg.getColNames().isEmpty()) {
            Row header = sheet.createRow(cfg.getStartRow());
            cfg.getColNames().forEach((field, title) -> header.createCell(columns.get(field)).setCellValue(title));
        } else if (cfg.getStartRow() > 0) {
            sheet.createRow(cfg.getStartRow() - 1);
        }
        return sheet;
    }

    private void setValue(Cell cell, Object value) {
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue(new SimpleDateFormat(cfg.getDateFormat()).format((Date) value));
        } else if (value != null) {
            cell.setCellValue(String.valueOf(value));
        }
    }
}
