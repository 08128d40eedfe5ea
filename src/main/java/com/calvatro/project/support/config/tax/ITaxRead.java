/*
 * Read-side contract for tax classification codes: a plain list by company, and a paged query.
 */
package com.calvatro.project.support.config.tax;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public interface ITaxRead {
    /**
     * 根据公司id查询对应的税收分类列表
     */
    List<TaxClassificationCode> list(Long companyId);

    /**
     * 根据查询条件分页查询税收分类列表
     */
    PageVO<TaxClassificationCode> listPage(PageQueryArgs args);
}
