/*
 * Adds, updates and deletes page config entries for a pool, returning keys or result arrays.
 */
package com.calvatro.project.support.config.page;

import java.util.List;

public interface IPageInfoWrite {

    long[] add(String pool, List<PageInfo> dtos);

    Object[] update(String pool, List<PageInfo> dtos, String... includeFields);

    Object[] delete(String pool, Long companyId, String[] keys);
}
