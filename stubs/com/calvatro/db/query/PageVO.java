// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.query;

import java.io.Serializable;
import java.util.List;

/**
 * One page of rows with the total row count.
 */
public class PageVO<T> implements Serializable {

	private long total;

	private long totalPages;

	private List<T> list;

	public PageVO() {
	}

	public PageVO(long total, List<T> list) {
		this.total = total;
		this.list = list;
	}

	public PageVO(long total, long totalPages, List<T> list) {
		this(total, list);
		this.totalPages = totalPages;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotalPages() {
		return totalPages;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
