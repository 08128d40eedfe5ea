/*
 * Stand-in for the maker's MyBatis library, written from its callers in this project (data import
 * only).
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.dao.mapper.AnnotationTableMapper;
import com.calvatro.db.dao.mapper.CamelCaseTableMapper;

public class MybatisHelper {

    private MybatisHelper() {
    }

    /**
     * The entity's table (its @Table name, else snake case of the class name), with the alias when
     * one is given.
     */
    public static String getTable(String alias, Class<?> entityClass) {
        String table = new AnnotationTableMapper(new CamelCaseTableMapper()).getTableName(entityClass);
        return alias == null ? table : table + " " + alias;
    }
}
