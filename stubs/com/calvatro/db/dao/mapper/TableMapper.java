// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.dao.mapper;

/**
 * Maps an entity class to its table name.
 */
public interface TableMapper {

	String getTableName(Class<?> entityClass);
}
