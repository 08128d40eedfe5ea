/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project: a
 * sub-query, exists-query or join of a query, on the query object of the joined entity.
 */
package com.calvatro.db.mybatis;

public abstract class AbstractSubQueryParam<T extends AbstractSubQueryParam<T>> {

    public abstract EntityQueryParam getJoinParam();
}
