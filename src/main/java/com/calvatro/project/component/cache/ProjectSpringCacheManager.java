/*
 * Each call looks the Spring cache up again by the type's cache name, so a name that the
 * CacheManager does not know is skipped without error. The timed put reaches the expiry-aware put
 * of the project's two cache classes and falls back to a plain put for any other Spring cache.
 * setCacheManager must be called before any other method.
 */
package com.calvatro.project.component.cache;

import com.calvatro.project.component.cache.impl.ExternalCache;
import com.calvatro.project.component.cache.impl.MemoryCache;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * ProjectCacheManager over the Spring caches named by ICacheType.getCacheName().
 */
public class ProjectSpringCacheManager implements ProjectCacheManager {

    private CacheManager cacheManager;

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public <T> T get(ICacheType type, String key) {
        Cache cache = cacheManager.getCache(type.getCacheName());
        Cache.ValueWrapper value = cache != null ? cache.get(key) : null;
        // The cast is unchecked, so a value of the wrong type fails only where the caller assigns
        // it; a stored null and a missing key both return null.
        return value != null ? (T) value.get() : null;
    }

    @Override
    public void put(ICacheType type, String key, Object value) {
        Cache cache = cacheManager.getCache(type.getCacheName());
        if (cache != null) {
            cache.put(key, value);
        }
    }

    @Override
    public void put(ICacheType type, String key, Object value, int expireSeconds) {
        Cache cache = cacheManager.getCache(type.getCacheName());
        if (cache instanceof MemoryCache) {
            ((MemoryCache) cache).put(key, value, expireSeconds);
        } else if (cache instanceof ExternalCache) {
            ((ExternalCache) cache).put(key, value, expireSeconds);
        } else if (cache != null) {
            // Other cache kinds get no expiry here, so expireSeconds is dropped.
            cache.put(key, value);
        }
    }

    @Override
    public void evict(ICacheType type, String key) {
        Cache cache = cacheManager.getCache(type.getCacheName());
        if (cache != null) {
            cache.evict(key);
        }
    }

    @Override
    public void clear(ICacheType type) {
        Cache cache = cacheManager.getCache(type.getCacheName());
        if (cache != null) {
            cache.clear();
        }
    }
}
