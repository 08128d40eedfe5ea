/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.dao.mapper.AnnotationTableMapper;
import com.calvatro.db.dao.mapper.CamelCaseTableMapper;
import com.calvatro.db.dao.mapper.TableMapper;

import org.apache.ibatis.mapping.MappedStatement;

public class MybatisHelper {

    private static final TableMapper TABLE_MAPPER = new AnnotationTableMapper(new CamelCaseTableMapper());

    private MybatisHelper() {
    }

    /**
     * The entity class a query object of the statement is about, null for other parameters.
     */
    public static Class<?> getEntityClass(MappedStatement ms, Object param) {
        return param instanceof AbstractFilterParam ? ((AbstractFilterParam<?>) param).getEntityClass() : null;
    }

    /**
     * The table of the entity class (@Table, else snake_case of the class name), followed by the
     * alias when one is given.
     */
    public static String getTable(String alias, Class<?> entityClass) {
        String table = TABLE_MAPPER.getTableName(entityClass);
        return alias != null ? table + " " + alias : table;
    }
}
