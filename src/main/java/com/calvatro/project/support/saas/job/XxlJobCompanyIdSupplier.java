/*
 * Adapts xxl-job's shard total and index to the batch supplier interface by wrapping them in a
 * Sharding object passed as that supplier's context parameter.
 */
package com.calvatro.project.support.saas.job;

import com.calvatro.project.component.sharding.Sharding;
import com.calvatro.project.support.saas.IBatchCompanyIdSupplier;

import java.util.List;

/**
 * 将 {@link IBatchCompanyIdSupplier} 中 {@link Sharding} 机制的语义转化为
 * {@link IXxlJobCompanyIdSupplier} 需要的语义
 */
public class XxlJobCompanyIdSupplier implements IXxlJobCompanyIdSupplier {

    /**
     * Must be set before getCompanyIds is called; ProjectJobConfiguration sets it when it builds
     * this bean.
     */
    private IBatchCompanyIdSupplier batchCompanyIdSupplier;

    @Override
    public List<Long> getCompanyIds(int modTotal, int modIndex) {
        return batchCompanyIdSupplier.getCompanyIds(new Sharding(modTotal, modIndex));
    }

    public void setBatchCompanyIdSupplier(IBatchCompanyIdSupplier batchCompanyIdSupplier) {
        this.batchCompanyIdSupplier = batchCompanyIdSupplier;
    }
}
