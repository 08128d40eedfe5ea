// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.dao.mapper;

/**
 * Maps entity field names to column names and result columns back to field names.
 */
public interface ColumnMapper {

	String field2Column(Class<?> entityClass, String fieldName);

	String column2Field(String tableName, String columnName);
}
