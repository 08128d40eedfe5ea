/*
 * Stand-in for the maker's MyBatis library, written from its callers in this project (data import
 * only).
 */
package com.calvatro.db.mybatis;

import java.util.Map;

/**
 * A mapper that updates a row with a given SQL statement (MyBatis #{field} placeholders).
 */
public interface BaseUpdateMapper {

    int updateBySQL(String sql, Map<String, Object> row);
}
