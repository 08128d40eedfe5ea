package com.calvatro.project.support.saas.job;

import java.util.List;

/**
 * xxl-job job执行参数根据这个接口进行并行与过滤租户执行
 */
public interface IXxlJobCompanyIdSupplier {

    /**
     * 获得需要处理的租户ID
     *
     * @param mod xxl-job的sharding-modTotal值
     * @param modIndex xxl-job的sharding-index值
     * @return 需要处理的租户ID集合
     */
    List<Long> getCompanyIds(int mod, int modIndex);

}
