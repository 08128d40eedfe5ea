// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.dao.mapper;

import com.calvatro.db.annotation.Table;

/**
 * Uses {@link Table} on the entity class, else the fallback mapper.
 */
public class AnnotationTableMapper implements TableMapper {

	private final TableMapper fallback;

	public AnnotationTableMapper(TableMapper fallback) {
		this.fallback = fallback;
	}

	@Override
	public String getTableName(Class<?> entityClass) {
		Table table = entityClass.getAnnotation(Table.class);
		return table != null ? table.value() : fallback.getTableName(entityClass);
	}
}
