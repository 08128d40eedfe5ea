/*
 * Carries only the editable parts of a page setting. id, pool, companyId and isDeleted are not
 * present, so callers cannot set them through this type and the server must supply them.
 */
package com.calvatro.project.support.config.page;

/**
 * A page setting as the add and update endpoints take it.
 */
public class PageInfoDTO {

    private String key;
    private String value;
    private String note;
    private Integer sort;
    private String parentKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }
}
