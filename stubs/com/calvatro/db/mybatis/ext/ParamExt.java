/*
 * Stand-in for the maker's MyBatis library, written from its callers in this project (data import
 * only).
 */
package com.calvatro.db.mybatis.ext;

import java.util.List;

/**
 * Extra fields of an entity class written along with its own by inserts and updates.
 */
public class ParamExt {

    private final Class<?> entityClass;
    private final List<String> fields;
    private final Object option;

    private ParamExt(Class<?> entityClass, List<String> fields, Object option) {
        this.entityClass = entityClass;
        this.fields = fields;
        this.option = option;
    }

    public static ParamExt create(Class<?> entityClass, List<String> fields, Object option) {
        return new ParamExt(entityClass, fields, option);
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getOption() {
        return option;
    }
}
