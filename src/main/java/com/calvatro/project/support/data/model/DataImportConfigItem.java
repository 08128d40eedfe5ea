/*
 * One column of an import configuration, read-only after loading: it pairs a header title with a
 * field name and adds data type, date format and a required flag. itemType lets one config carry
 * different column sets per item type. isRequired is boxed, so a null must be handled before it is
 * read as a flag.
 */
package com.calvatro.project.support.data.model;

import java.io.Serializable;

/**
 * 导入配置的列，表 data_import_config_item（由DAO按列赋值）
 */
public class DataImportConfigItem implements Serializable {

    private Long id;
    private Long configId;
    private Long companyId;
    private String itemType;
    private String title;
    private String field;
    private String dataType;
    private String dateFormat;
    private Integer isRequired;
    private Integer isDeleted;

    public Long getId() {
        return id;
    }

    public Long getConfigId() {
        return configId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public Integer getIsRequired() {
        return isRequired;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }
}
