/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser;

import com.calvatro.util.excel.parser.validate.ExcelValidator;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * How sheets are read. Row and sheet indexes are zero-based; the header row (field names) is the
 * title row unless set; columns are matched to fields through the column name map (title to
 * field), else by their own name when auto-mapping is on.
 */
public class ExcelParseConfig {

    private Set<Integer> sheetIndexes = new LinkedHashSet<>(Arrays.asList(0));
    private int titleRow = 0;
    private int headerRow = -1;
    private int dataStartRow = 1;
    private int maxDataRows;
    private boolean autoTrimString = true;
    private boolean autoMapColName = true;
    private String dateFormat = "yyyy-MM-dd";
    private String rowNoName;
    private String sheetNoName;
    private final Set<String> requiredColNames = new LinkedHashSet<>();
    private final Map<String, ColDataType> colTypes = new LinkedHashMap<>();
    private final Map<String, String> colNameMap = new LinkedHashMap<>();
    private ExcelBeforeParseRowCallback beforeParseRowCallback;
    private ExcelColMappingCallback colMappingCallback;
    private ExcelValidator validator;

    public ExcelParseConfig withSheetIndexes(int... indexes) {
        sheetIndexes = new LinkedHashSet<>();
        for (int index : indexes) {
            sheetIndexes.add(index);
        }
        return this;
    }

    public ExcelParseConfig withTitleRow(int titleRow) {
        this.titleRow = titleRow;
        return this;
    }

    public ExcelParseConfig withHeaderRow(int headerRow) {
        this.headerRow = headerRow;
        return this;
    }

    public ExcelParseConfig withDataStartRow(int dataStartRow) {
        this.dataStartRow = dataStartRow;
        return this;
    }

    public ExcelParseConfig requireCols(String... titles) {
        requiredColNames.addAll(Arrays.asList(titles));
        return this;
    }

    public ExcelParseConfig mapColType(String field, Class<?> type) {
        return mapColType(field, ColDataType.of(type, null));
    }

    public ExcelParseConfig mapColType(String field, ColDataType type) {
        colTypes.put(field, type);
        return this;
    }

    public ExcelParseConfig mapColName(String title, String field) {
        colNameMap.put(title, field);
        return this;
    }

    public ExcelParseConfig mapRowNo(String property) {
        this.rowNoName = property;
        return this;
    }

    public ExcelParseConfig mapSheetNo(String property) {
        this.sheetNoName = property;
        return this;
    }

    public Set<Integer> getSheetIndexes() {
        return sheetIndexes;
    }

    public int getTitleRow() {
        return titleRow;
    }

    public int getHeaderRow() {
        return headerRow;
    }

    public int getDataStartRow() {
        return dataStartRow;
    }

    public int getMaxDataRows() {
        return maxDataRows;
    }

    public void setMaxDataRows(int maxDataRows) {
        this.maxDataRows = maxDataRows;
    }

    public boolean isAutoTrimString() {
        return autoTrimString;
    }

    public void setAutoTrimString(boolean autoTrimString) {
        this.autoTrimString = autoTrimString;
    }

    public boolean isAutoMapColName() {
        return autoMapColName;
    }

    public void setAutoMapColName(boolean autoMapColName) {
        this.autoMapColName = autoMapColName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getRowNoName() {
        return rowNoName;
    }

    public String getSheetNoName() {
        return sheetNoName;
    }

    public Set<String> getRequiredColNames() {
        return requiredColNames;
    }

    public Map<String, ColDataType> getColTypes() {
        return colTypes;
    }

    public Map<String, String> getColNameMap() {
        return colNameMap;
    }

    public ExcelBeforeParseRowCallback getBeforeParseRowCallback() {
        return beforeParseRowCallback;
    }

    public void setBeforeParseRowCallback(ExcelBeforeParseRowCallback beforeParseRowCallback) {
        this.beforeParseRowCallback = beforeParseRowCallback;
    }

    public ExcelColMappingCallback getColMappingCallback() {
        return colMappingCallback;
    }

    public void setColMappingCallback(ExcelColMappingCallback colMappingCallback) {
        this.colMappingCallback = colMappingCallback;
    }

    public ExcelValidator getValidator() {
        return validator;
    }

    public void setValidator(ExcelValidator validator) {
        this.validator = validator;
    }
}
