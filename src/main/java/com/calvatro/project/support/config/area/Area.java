/*
 * Carries one area row plus an optional list of child areas, so areas can be nested into a tree.
 * clone() gives a shallow copy, which lets a caller hand out an area without exposing the original
 * object. Every field is a wrapper type or a reference, so an unset value reads as null rather
 * than zero.
 */
package com.calvatro.project.support.config.area;

import java.util.List;

/**
 * An administrative area of table area (level 1 province, 2 city, 3 region).
 */
public class Area implements Cloneable {

    private Long id;
    private Integer code;
    private String name;
    private String abbreviation;
    private Integer level;
    private Integer parentCode;
    private String tag;
    private String extField1;
    private String extField2;
    private String extField3;
    private String extField4;
    private String extField5;
    /**
     * This list is null until set; it is not filled from any column shown here.
     */
    private List<Area> children;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getParentCode() {
        return parentCode;
    }

    public void setParentCode(Integer parentCode) {
        this.parentCode = parentCode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getExtField1() {
        return extField1;
    }

    public void setExtField1(String extField1) {
        this.extField1 = extField1;
    }

    public String getExtField2() {
        return extField2;
    }

    public void setExtField2(String extField2) {
        this.extField2 = extField2;
    }

    public String getExtField3() {
        return extField3;
    }

    public void setExtField3(String extField3) {
        this.extField3 = extField3;
    }

    public String getExtField4() {
        return extField4;
    }

    public void setExtField4(String extField4) {
        this.extField4 = extField4;
    }

    public String getExtField5() {
        return extField5;
    }

    public void setExtField5(String extField5) {
        this.extField5 = extField5;
    }

    public List<Area> getChildren() {
        return children;
    }

    public void setChildren(List<Area> children) {
        this.children = children;
    }

    @Override
    public Area clone() {
        try {
            // super.clone copies field by field, so the copy shares the same children list.
            // Calling setChildren on the copy leaves the original alone, but adding to the shared
            // list changes both.
            return (Area) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not reached. Wrapping the
            // exception as unchecked spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

}
