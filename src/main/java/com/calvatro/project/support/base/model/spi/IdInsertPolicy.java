package com.calvatro.project.support.base.model.spi;

import com.calvatro.project.support.base.model.BaseEntity;

/**
 * How an entity gets its id on insert: whether the id column is left to the database, else the id
 * to insert.
 */
public interface IdInsertPolicy {

    <T extends BaseEntity> boolean excludeOnInsert(T t);

    <T extends BaseEntity> Long getId(T t);
}
