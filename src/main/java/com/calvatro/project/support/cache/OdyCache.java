/*
 * Cache tiers, each holding the name its cache bean is registered under plus a memory flag and a
 * distributed flag. ProjectCacheConfiguration builds the caches using these names.
 */
package com.calvatro.project.support.cache;

import com.calvatro.project.component.cache.ICacheType;

/**
 * cacheName: 缓存名称
 * memory: 本地内存
 * distributed: 分布式
 */
public enum OdyCache implements ICacheType {
    /**
     * MEMORY is the only tier that is not distributed, and EXTERNAL is the only one that is not in
     * memory.
     */
    MEMORY("ODY_MEMORY_CACHE", true, false),
    MEMORY_DISTRIBUTED("ODY_MEMORY_DISTRIBUTED_CACHE", true, true),
    EXTERNAL("ODY_EXTERNAL_CACHE", false, true),
    ;

    private String cacheName;
    private boolean memory;
    private boolean distributed;

    OdyCache(String cacheName, boolean memory, boolean distributed) {
        this.cacheName = cacheName;
        this.memory = memory;
        this.distributed = distributed;
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }

    @Override
    public boolean isMemory() {
        return memory;
    }

    @Override
    public boolean isDistributed() {
        return distributed;
    }

}
