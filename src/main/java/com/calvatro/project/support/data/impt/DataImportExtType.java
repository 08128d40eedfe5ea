package com.calvatro.project.support.data.impt;

/**
 * Matched by name, ignoring case, against a config entry's ext type.
 */
public enum DataImportExtType {

	// 字段扩展
	EXT,

	// sql 新增
	SQL_ADD,

	// sql 更新
	SQL_UPDATE;
}
