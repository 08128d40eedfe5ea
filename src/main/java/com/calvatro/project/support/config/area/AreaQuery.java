/*
 * Holds optional filter values for area lookups. Most filters come both as a single value and as
 * an array, for example level and levels. toString turns every field into one string, which is
 * what makes it usable as a cache key. The nested Builder offers only the parentCodes filter; the
 * other filters are set through the setters.
 */
package com.calvatro.project.support.config.area;

import java.util.Arrays;

/**
 * Filters of an area query; a null field filters nothing. toString() is a cache key.
 */
public class AreaQuery {

    private Long[] ids;
    private Integer code;
    private Integer[] codes;
    private String name;
    private String abbreviation;
    private Integer level;
    private Integer[] levels;
    private Integer parentCode;
    private Integer[] parentCodes;
    private String tag;

    public Long[] getIds() {
        return ids;
    }

    public void setIds(Long[] ids) {
        this.ids = ids;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer[] getCodes() {
        return codes;
    }

    public void setCodes(Integer[] codes) {
        this.codes = codes;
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

    public Integer[] getLevels() {
        return levels;
    }

    public void setLevels(Integer[] levels) {
        this.levels = levels;
    }

    public Integer getParentCode() {
        return parentCode;
    }

    public void setParentCode(Integer parentCode) {
        this.parentCode = parentCode;
    }

    public Integer[] getParentCodes() {
        return parentCodes;
    }

    public void setParentCodes(Integer[] parentCodes) {
        this.parentCodes = parentCodes;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Arrays.toString prints array contents, so two queries with equal arrays give the same
        // key. For example, parentCodes {1, 2} gives "parentCodes=[1, 2]", and unset fields print
        // as null. A field added to the class must also be added here, or queries that differ only
        // in that field share a key.
        return "AreaQuery{ids=" + Arrays.toString(ids) + ", code=" + code + ", codes=" + Arrays.toString(codes)
                + ", name=" + name + ", abbreviation=" + abbreviation + ", level=" + level
                + ", levels=" + Arrays.toString(levels) + ", parentCode=" + parentCode
                + ", parentCodes=" + Arrays.toString(parentCodes) + ", tag=" + tag + "}";
    }

    /**
     * build returns the same instance the builder has been filling. Calling parentCodes after
     * build therefore changes the query already returned.
     */
    public static class Builder {
        private final AreaQuery query = new AreaQuery();

        public Builder parentCodes(Integer[] parentCodes) {
            query.setParentCodes(parentCodes);
            return this;
        }

        public AreaQuery build() {
            return query;
        }
    }

}
