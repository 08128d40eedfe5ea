/*
 * Success envelope for one page of a query: ok copies the total count, the number of pages and the
 * page's rows from the PageVO, with code "0" and the message of Result.OK.
 */
package com.calvatro.project.model.vo;

import com.calvatro.db.query.PageVO;

import java.util.List;

public class PageResult<T> extends Result {

    private long total;

    private long totalPages;

    private List<T> data;

    /**
     * page must not be null, or ok throws NullPointerException at its first getter call.
     */
    public static <T> PageResult<T> ok(PageVO<T> page) {
        PageResult<T> result = new PageResult<>();
        result.setCode(SUCCESS_CODE);
        result.setMessage(OK.getMessage());
        result.setTotal(page.getTotal());
        result.setTotalPages(page.getTotalPages());
        result.setData(page.getList());
        return result;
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

    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
