/*
 * Read-only row of an export configuration, offering getters only, so values cannot change after
 * loading. Besides the pool, type and company it holds file and sheet names, start row and row
 * cap, date format, layout flags, the select SQL and a handler name. The numeric fields are boxed
 * and can be null, so unboxing one such as autoSize or isWriteHeader into an int without a null
 * check throws NullPointerException.
 */
package com.calvatro.project.support.data.model;

import java.io.Serializable;

/**
 * 导出配置，表 data_export_config（由DAO按列赋值）
 */
public class DataExportConfig implements Serializable {

    private Long id;
    private String pool;
    private String type;
    private Long companyId;
    private String fileName;
    private String sheetName;
    /**
     * Boxed; null when the column is null, so use a null check before treating it as a number.
     */
    private Integer startRow;
    private Integer maxRows;
    private String dateFormat;
    private Integer autoSize;
    private Integer autoBreak;
    private Integer isWriteHeader;
    private Integer isTitleColIndex;
    private String selectSql;
    private String handler;
    private Integer isDeleted;

    public Long getId() {
        return id;
    }

    public String getPool() {
        return pool;
    }

    public String getType() {
        return type;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public Integer getAutoSize() {
        return autoSize;
    }

    public Integer getAutoBreak() {
        return autoBreak;
    }

    public Integer getIsWriteHeader() {
        return isWriteHeader;
    }

    public Integer getIsTitleColIndex() {
        return isTitleColIndex;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public String getHandler() {
        return handler;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }
}
