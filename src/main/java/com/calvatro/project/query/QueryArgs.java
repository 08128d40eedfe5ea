package com.calvatro.project.query;

import com.calvatro.db.query.QueryHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arguments of a list query, bound from a JSON body or from request parameters:
 * {"filters":{"currencyCode":"CNY","id":[1,2]},"selectFields":["id","currencyCode"]}
 * (or filters[currencyCode]=CNY&amp;selectFields=id,currencyCode).
 * Filter names are entity field names; a collection or array value means IN, any other value =.
 */
public class QueryArgs implements Serializable {

    private Map<String, Object> filters = new LinkedHashMap<>();

    private String[] selectFields;

    /**
     * Whether the field has a non-null filter value.
     */
    public boolean hasFilter(String field) {
        return filters.get(field) != null;
    }

    public QueryArgs with(String field, Object value) {
        filters.put(field, value);
        return this;
    }

    public QueryArgs withSelectFields(String[] selectFields) {
        this.selectFields = selectFields;
        return this;
    }

    /**
     * Every select field must be a persisted field of the entity.
     */
    public void checkSelectFields(Class<?> entityClass) {
        if (selectFields == null) {
            return;
        }
        List<String> fields = Arrays.asList(QueryHelper.getDBFieldNames(entityClass, null, null));
        for (String field : selectFields) {
            if (!fields.contains(field)) {
                throw new IllegalArgumentException("Unknown select field: " + field);
            }
        }
    }

    public Map<String, Object> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, Object> filters) {
        this.filters = filters == null ? new LinkedHashMap<>() : filters;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String[] selectFields) {
        this.selectFields = selectFields;
    }
}
