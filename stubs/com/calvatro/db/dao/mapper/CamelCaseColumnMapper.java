// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.dao.mapper;

/**
 * camelCase field names to snake_case columns (names already in snake_case stay) and back.
 */
public class CamelCaseColumnMapper implements ColumnMapper {

	@Override
	public String field2Column(Class<?> entityClass, String fieldName) {
		return toSnake(fieldName);
	}

	@Override
	public String column2Field(String tableName, String columnName) {
		if (columnName.indexOf('_') < 0) {
			return columnName;
		}
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		for (char c : columnName.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = sb.length() > 0;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	static String toSnake(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				char prev = i > 0 ? name.charAt(i - 1) : '_';
				if (Character.isLowerCase(prev) || Character.isDigit(prev)) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
