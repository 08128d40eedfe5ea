/*
 * Implements GeneralCache by forwarding every call to one delegate. newBuilder sets that delegate
 * to the Redis proxy from RedisWrapper, and setCache or setRedis replace it. Most calls pass
 * straight through, but hMSet, hMGet and hDel filter their input or output first.
 */
package com.calvatro.project.support.generalcache;

import com.calvatro.cache.RedisCacheProxy;
import com.calvatro.project.support.generalcache.wrapper.RedisWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class GeneralCacheBuilder implements GeneralCache {

    private GeneralCache cache;

    /**
     * Private, so instances come from newBuilder, which installs the Redis delegate before any
     * setter can run.
     */
    private GeneralCacheBuilder() {
    }

    public static GeneralCacheBuilder newBuilder() {
        return new GeneralCacheBuilder()
                .setRedis(RedisWrapper.getCache());
    }

    public GeneralCacheBuilder setCache(GeneralCache cache) {
        this.cache = cache;
        return this;
    }

    public GeneralCacheBuilder setRedis(RedisCacheProxy redis) {
        this.cache = RedisWrapper.wrap(redis);
        return this;
    }

    @Override
    public boolean add(String key, Object value, int expireMinutes) {
        return cache.add(key, value, expireMinutes);
    }

    @Override
    public boolean put(String key, Object value, int expireMinutes) {
        return cache.put(key, value, expireMinutes);
    }

    @Override
    public <V> V get(String key) {
        return cache.get(key);
    }

    @Override
    public boolean remove(String key) {
        return cache.remove(key);
    }

    @Override
    public Long hSet(String key, Object field, Object value) {
        return cache.hSet(key, field, value);
    }

    @Override
    public <V> V hGet(String key, Object field) {
        return cache.hGet(key, field);
    }

    @Override
    public <K, V> Map<K, V> hGetAll(String key) {
        return cache.hGetAll(key);
    }

    @Override
    public boolean hMSet(String key, Map<Object, Object> value) {
        // Null values are dropped; with a null map or no non-null values, the delegate is not
        // called and false is returned.
        Map<Object, Object> filtered = value == null ? Collections.emptyMap()
                : value.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (filtered.isEmpty()) return false;
        return cache.hMSet(key, filtered);
    }

    @Override
    public <V> List<V> hMGet(String key, Object... fields) {
        List<V> list = cache.hMGet(key, fields);
        // Null entries are removed, so the list can be shorter than fields and positions no longer
        // line up with them; a null result becomes an empty list.
        return list == null ? Collections.emptyList() :
                list.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public boolean hExists(String key, Object field) {
        return cache.hExists(key, field);
    }

    @Override
    public Long hDel(String key, Object... fields) {
        // With null or empty fields, the delegate is skipped and -1 is returned.
        if (null != fields && fields.length > 0) return cache.hDel(key, fields);
        return -1L;
    }

}
