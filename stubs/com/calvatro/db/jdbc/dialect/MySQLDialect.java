// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.jdbc.dialect;

/**
 * MySQL/MariaDB paging: the offset and the row count are bound as the last two parameters.
 */
public class MySQLDialect {

	public String getLimitString(String sql) {
		return sql + " LIMIT ?, ?";
	}
}
