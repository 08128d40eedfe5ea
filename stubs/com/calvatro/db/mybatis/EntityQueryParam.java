/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project: the
 * query object of a mapper method on an entity class, e.g.
 * new EntityQueryParam(OrderPO.class).eq("status", 1). This stand-in builds no sub-queries,
 * exists-queries or joins: their lists stay empty.
 */
package com.calvatro.db.mybatis;

import java.util.Collections;
import java.util.List;

public class EntityQueryParam extends AbstractQueryFilterParam<EntityQueryParam> {

    public EntityQueryParam(Class<?> entityClass) {
        super(entityClass, null);
    }

    public EntityQueryParam(Class<?> entityClass, String prefix) {
        super(entityClass, prefix);
    }

    public List<? extends AbstractSubQueryParam<?>> getExistParams() {
        return Collections.emptyList();
    }

    public List<? extends AbstractSubQueryParam<?>> getSubQueryParams() {
        return Collections.emptyList();
    }

    public List<? extends AbstractSubQueryParam<?>> getJoinParams() {
        return Collections.emptyList();
    }
}
