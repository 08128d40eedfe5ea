// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.dao.mapper;

/**
 * Class simple name to snake_case, e.g. DataTask -> data_task.
 */
public class CamelCaseTableMapper implements TableMapper {

	@Override
	public String getTableName(Class<?> entityClass) {
		return CamelCaseColumnMapper.toSnake(entityClass.getSimpleName());
	}
}
