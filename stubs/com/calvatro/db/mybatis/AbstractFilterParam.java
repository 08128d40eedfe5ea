/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project: the
 * conditions of a query on one entity class, in order, with brackets and OR between them (AND by
 * default), rendered into SQL by QuerySqlProvider.
 */
package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractFilterParam<T extends AbstractFilterParam<T>> {

    static final String LEFT_BRACKET = "(";
    static final String RIGHT_BRACKET = ")";
    static final String OR = "OR";

    // Filter objects and the words above
    private final List<Object> conditions = new ArrayList<>();
    private final Class<?> entityClass;
    private final String prefix;

    protected AbstractFilterParam(Class<?> entityClass, String prefix) {
        this.entityClass = entityClass;
        this.prefix = prefix;
    }

    @SuppressWarnings("unchecked")
    private T add(Object condition) {
        conditions.add(condition);
        return (T) this;
    }

    public T eq(String field, Object value) {
        return add(Filter.eq(field, value));
    }

    public T addFilter(Filter filter) {
        return add(filter);
    }

    public T leftBracket() {
        return add(LEFT_BRACKET);
    }

    public T or() {
        return add(OR);
    }

    public T rightBracket() {
        return add(RIGHT_BRACKET);
    }

    public boolean hasFilter(String field) {
        return getFilters().stream().anyMatch(f -> f.getLeft().equals(field));
    }

    public Collection<Filter> getFilters() {
        return conditions.stream().filter(Filter.class::isInstance).map(Filter.class::cast).collect(Collectors.toList());
    }

    public List<Object> getConditions() {
        return conditions;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    /**
     * The table alias of this query, null for none.
     */
    public String getPrefix() {
        return prefix;
    }
}
