/*
 * One extension entry of an import configuration as a name and value pair, read-only after
 * loading. configId holds the owning config's id, itemType ties the entry to one item type, and
 * extType holds its kind, one of those named in the class comment.
 */
package com.calvatro.project.support.data.model;

import java.io.Serializable;

/**
 * 导入配置的扩展项（EXT、SQL_ADD、SQL_UPDATE），表 data_import_config_ext（由DAO按列赋值）
 */
public class DataImportConfigExt implements Serializable {

    private Long id;
    private Long configId;
    private Long companyId;
    private String itemType;
    private String extType;
    private String name;
    private String value;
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

    public String getExtType() {
        return extType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }
}
