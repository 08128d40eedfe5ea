/*
 * A plain holder of one page setting, with its own companyId and isDeleted rather than those of
 * BasePO. No hook fills them, so the code that writes a row must set them itself. parentKey and
 * children let settings be nested under another setting's key.
 */
package com.calvatro.project.support.config.page;

import com.calvatro.db.annotation.Column;
import java.util.List;

/**
 * A page setting of table page_info: a value by key, per pool and company.
 */
public class PageInfo {

    private Long id;
    private String pool;
    /**
     * KEY is a reserved word in MySQL-style SQL, so the column name is quoted with backticks.
     * Without that, generated statements naming this column would not parse.
     */
    @Column("`key`")
    private String key;
    private String value;
    private String note;
    private String parentKey;
    private Integer sort;
    private Long companyId;
    private Integer isDeleted;
    /**
     * The children list is null until set and is not filled by this class.
     */
    private List<PageInfo> children;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPool() {
        return pool;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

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

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public List<PageInfo> getChildren() {
        return children;
    }

    public void setChildren(List<PageInfo> children) {
        this.children = children;
    }
}
