/*
 * Stand-in for the maker's MyBatis library, written from its callers in this project (data import
 * only).
 */
package com.calvatro.db.mybatis;

import java.util.List;
import java.util.Map;

/**
 * A mapper that inserts rows with a given SQL statement (MyBatis #{field} placeholders).
 */
public interface BaseInsertMapper {

    int batchAddBySQL(String sql, List<Map<String, Object>> rows);
}
