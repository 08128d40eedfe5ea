/*
 * Wraps another column mapper so that names already enclosed in the prefix and suffix (backticks
 * by default) are handled differently. Field-to-column returns such a quoted name unchanged.
 * Column-to-field strips the quotes before delegating, and all other names go straight to the
 * wrapped mapper.
 */
package com.calvatro.project.support.db;

import com.calvatro.db.dao.mapper.ColumnMapper;

public class QuoteAdaptedColumnMapper implements ColumnMapper {

	private String prefix = "`";

	private String suffix = "`";

	private ColumnMapper target;

	public QuoteAdaptedColumnMapper(ColumnMapper target) {
		this.target = target;
	}

	@Override
	public String field2Column(Class<?> entityClass, String fieldName) {
		if (fieldName.startsWith(prefix) && fieldName.endsWith(suffix)) {
			return fieldName;
		}
		return target.field2Column(entityClass, fieldName);
	}

	@Override
	public String column2Field(String tableName, String columnName) {
		if (columnName.startsWith(prefix) && columnName.endsWith(suffix)) {
			// replace removes every occurrence of the prefix and suffix, not only the outer ones,
			// so `order` becomes order.
			return target.column2Field(tableName, columnName.replace(prefix, "").replace(suffix, ""));
		}
		return target.column2Field(tableName, columnName);
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
