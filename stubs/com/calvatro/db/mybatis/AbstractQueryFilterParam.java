/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project: a
 * query's conditions plus what it selects (given fields, else every field of the entity class but
 * the ignored ones).
 */
package com.calvatro.db.mybatis;

import com.calvatro.util.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractQueryFilterParam<T extends AbstractQueryFilterParam<T>> extends AbstractFilterParam<T> {

    private String[] selectFields = new String[0];
    private final Set<String> ignoreSelectFields = new LinkedHashSet<>();
    private boolean selectAsAlias;

    protected AbstractQueryFilterParam(Class<?> entityClass, String prefix) {
        super(entityClass, prefix);
    }

    @SuppressWarnings("unchecked")
    public T select(String... fields) {
        selectFields = fields;
        return (T) this;
    }

    /**
     * Selects each column as its field name (column AS field).
     */
    public void withSelectAsAlias() {
        selectAsAlias = true;
    }

    public boolean isSelectAsAlias() {
        return selectAsAlias;
    }

    /**
     * Leaves the fields of the given class out of the default select, but the named ones.
     */
    public void excludeClassFieldsWithExcept(Class<?> clazz, String... exceptFields) {
        for (Field field : ReflectUtils.getDeclaredFields(clazz, null, false, false)) {
            if (!Arrays.asList(exceptFields).contains(field.getName())) {
                ignoreSelectFields.add(field.getName());
            }
        }
    }

    public Collection<String> getIgnoreSelectFields() {
        return ignoreSelectFields;
    }

    public String[] getSelectFields() {
        return selectFields;
    }
}
