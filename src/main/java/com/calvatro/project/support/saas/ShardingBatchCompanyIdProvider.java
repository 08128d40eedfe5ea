/*
 * Supplies the list of all company ids to batch jobs, keeping it in an in-memory cache and loading
 * it from the domain manager whenever the cache has no entry. The sharding argument is not used,
 * so every shard gets the same list. Both collaborators are set through setters and must be set
 * before the first call.
 */
package com.calvatro.project.support.saas;

import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.component.sharding.Sharding;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.domain.DomainManager;

import java.util.List;

public class ShardingBatchCompanyIdProvider implements IBatchCompanyIdSupplier<Sharding> {

    /**
     * One fixed key, so every caller shares a single cached list whatever sharding value it
     * passes.
     */
    private static final String CACHE_KEY = "_sharding_batch_company_id_";

    private ProjectCacheManager cacheManager;

    private DomainManager domainManager;

    @Override
    public List<Long> getCompanyIds(Sharding sharding) {
        List<Long> cachedCompanyIds = cacheManager.get(OdyCache.MEMORY, CACHE_KEY);
        if (cachedCompanyIds == null) {
            cachedCompanyIds = domainManager.listAllCompanyIds();
            cacheManager.put(OdyCache.MEMORY, CACHE_KEY, cachedCompanyIds);
        }
        return cachedCompanyIds;
    }

    public void setCacheManager(ProjectCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setDomainManager(DomainManager domainManager) {
        this.domainManager = domainManager;
    }
}
