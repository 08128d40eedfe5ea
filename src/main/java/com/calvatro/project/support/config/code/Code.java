/*
 * Holds one dictionary entry. A String parentCode and a children list let entries be nested, and
 * sort gives an order within a level. It is a plain holder with its own id, so none of the BasePO
 * audit or company handling applies to it.
 */
package com.calvatro.project.support.config.code;

import java.util.List;

/**
 * A dictionary code of table code: one name of a code of a category, in one language.
 */
public class Code {

    private Long id;
    private String category;
    /**
     * This is a String, the same type as code, so a parent is named by its code value rather than
     * by its id.
     */
    private String parentCode;
    private String code;
    private String name;
    private String dataType;
    private String language;
    private Integer sort;
    /**
     * The children list is null until set and is not filled by this class.
     */
    private List<Code> children;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public List<Code> getChildren() {
        return children;
    }

    public void setChildren(List<Code> children) {
        this.children = children;
    }
}
