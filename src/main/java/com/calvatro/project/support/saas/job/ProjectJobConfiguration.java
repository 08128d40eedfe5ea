/*
 * Registers the two beans the multi-tenant xxl-job helper depends on: a tenant-ID supplier and the
 * XxlJobHelper itself, each only when no other bean of that type is defined. The supplier is
 * assembled by giving the cache manager and domain manager to a ShardingBatchCompanyIdProvider.
 * That provider is then wrapped in an XxlJobCompanyIdSupplier, which turns xxl-job shard numbers
 * into the provider's context object.
 */
package com.calvatro.project.support.saas.job;

import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.concurrent.ProjectLockConfiguration;
import com.calvatro.project.support.config.domain.DomainManager;
import com.calvatro.project.support.saas.ShardingBatchCompanyIdProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

/**
 * 为XxlJobHandler机制提供租户ID提供者与XxlJobHelper
 */
@Import({ProjectLockConfiguration.class})
@Configuration
@Order(1000)
public class ProjectJobConfiguration {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @ConditionalOnMissingBean
    @Bean
    public IXxlJobCompanyIdSupplier xxlJobCompanyIdSupplier(ProjectCacheManager projectCacheManager,
                                                            DomainManager domainManager) {
        ShardingBatchCompanyIdProvider supplier = new ShardingBatchCompanyIdProvider();
        supplier.setCacheManager(projectCacheManager);
        supplier.setDomainManager(domainManager);
        // The adapter is what XxlJobHelper receives by type, so replacing this bean changes which
        // tenants every helper-driven job visits.
        XxlJobCompanyIdSupplier result = new XxlJobCompanyIdSupplier();
        result.setBatchCompanyIdSupplier(supplier);
        return result;
    }

    @ConditionalOnMissingBean
    @Bean
    public XxlJobHelper xxlJobHelper() {
        return new XxlJobHelper();
    }

}
