package com.calvatro.project.support.saas;

import java.util.List;

/**
 * 批量获得租户ID过滤
 * @param <T> 辅助提供租户ID过滤的上下文参数
 */
public interface IBatchCompanyIdSupplier<T> {

    /**
     * 获得需要处理的租户ID
     * @param contextParams 辅助提供租户ID过滤的上下文参数
     * @return 返回需要处理的租户ID集合
     */
    List<Long> getCompanyIds(T contextParams);

}
