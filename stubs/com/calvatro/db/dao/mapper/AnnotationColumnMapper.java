// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.dao.mapper;

import com.calvatro.db.annotation.Column;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.ReflectionUtils;

/**
 * Uses {@link Column} on the entity field, else the fallback mapper. Tables of the entities seen
 * by field2Column are remembered, so that column2Field can map annotated columns back.
 */
public class AnnotationColumnMapper implements ColumnMapper {

	private final TableMapper tableMapper;

	private final ColumnMapper fallback;

	private final Map<String, Class<?>> tables = new ConcurrentHashMap<>();

	public AnnotationColumnMapper(TableMapper tableMapper, ColumnMapper fallback) {
		this.tableMapper = tableMapper;
		this.fallback = fallback;
	}

	@Override
	public String field2Column(Class<?> entityClass, String fieldName) {
		if (entityClass != null) {
			tables.putIfAbsent(tableMapper.getTableName(entityClass), entityClass);
			Field field = ReflectionUtils.findField(entityClass, fieldName);
			Column column = field != null ? field.getAnnotation(Column.class) : null;
			if (column != null) {
				return column.value();
			}
		}
		return fallback.field2Column(entityClass, fieldName);
	}

	@Override
	public String column2Field(String tableName, String columnName) {
		Class<?> entityClass = tableName != null ? tables.get(tableName) : null;
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null && column.value().replace("`", "").equalsIgnoreCase(columnName.replace("`", ""))) {
					return field.getName();
				}
			}
		}
		return fallback.column2Field(tableName, columnName);
	}
}
