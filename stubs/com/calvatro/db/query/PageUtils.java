// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.query;

public class PageUtils {

	/**
	 * 1-based page number to the row offset of its first row.
	 */
	public static int page2Start(int page, int limit) {
		return Math.max(page - 1, 0) * limit;
	}
}
