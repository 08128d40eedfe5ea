package com.calvatro.project.component.cache;

/**
 * Reads and writes the project caches by type. A type whose cache is not configured reads as empty
 * and ignores writes.
 */
public interface ProjectCacheManager {

    <T> T get(ICacheType type, String key);

    void put(ICacheType type, String key, Object value);

    void put(ICacheType type, String key, Object value, int expireSeconds);

    void evict(ICacheType type, String key);

    void clear(ICacheType type);
}
