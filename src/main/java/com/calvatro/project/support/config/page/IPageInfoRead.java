/*
 * Reads page config entries, as a full list for one pool and company or page by page.
 */
package com.calvatro.project.support.config.page;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public interface IPageInfoRead {

    List<PageInfo> list(String pool, Long companyId);

    /**
     * 动态配置列表（分页）
     */
    PageVO<PageInfo> listPage(PageQueryArgs pageArgs);

}
