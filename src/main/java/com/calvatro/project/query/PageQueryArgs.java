/*
 * Adds 1-based paging to the query arguments, with page defaulting to 1 and limit to 10 when a
 * request leaves them out.
 */
package com.calvatro.project.query;

/**
 * {@link QueryArgs} with paging: {"page":1,"limit":10,"filters":{...}}; page is 1-based.
 */
public class PageQueryArgs extends QueryArgs {

    private int page = 1;

    private int limit = 10;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
