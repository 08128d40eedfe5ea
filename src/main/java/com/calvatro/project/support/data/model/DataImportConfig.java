/*
 * Read-only row of an import configuration, exposing getters only. It gathers the sheet layout
 * (title, header and first data rows, row cap, sheet indexes), parsing switches (auto trim, auto
 * mapping, date format), the insert and update SQL and a handler name. All numbers are boxed and
 * may be null, so unboxing needs a null check.
 */
package com.calvatro.project.support.data.model;

import java.io.Serializable;

/**
 * 导入配置，表 data_import_config（由DAO按列赋值）
 */
public class DataImportConfig implements Serializable {

    private Long id;
    private String pool;
    private String type;
    private Long companyId;
    private Integer isAutoTrim;
    private Integer isAutoMapping;
    private Integer titleRow;
    private Integer headerRow;
    private Integer dataStartRow;
    private Integer maxRows;
    /**
     * One string rather than a list, so whoever reads it must split and parse it into indexes.
     */
    private String sheetIndexes;
    private String dateFormat;
    private String insertSql;
    private String updateSql;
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

    public Integer getIsAutoTrim() {
        return isAutoTrim;
    }

    public Integer getIsAutoMapping() {
        return isAutoMapping;
    }

    public Integer getTitleRow() {
        return titleRow;
    }

    public Integer getHeaderRow() {
        return headerRow;
    }

    public Integer getDataStartRow() {
        return dataStartRow;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public String getSheetIndexes() {
        return sheetIndexes;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public String getUpdateSql() {
        return updateSql;
    }

    public String getHandler() {
        return handler;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }
}
