/*
 * Write-side contract for batches of tax classification codes. Update and delete return an Object
 * array rather than a plain count.
 */
package com.calvatro.project.support.config.tax;

import java.util.List;

public interface ITaxWrite {
    /**
     * 批量新增税收分类数据
     */
    long[] add(List<TaxClassificationCode> cfgs);

    /**
     * 批量更新税收分类数据
     */
    Object[] update(List<TaxClassificationCode> cfgs);

    /**
     * 批量删除税收分类数据
     */
    Object[] delete(Long companyId, String[] codes);
}
