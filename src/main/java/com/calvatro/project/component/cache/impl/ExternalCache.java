/*
 * Adapts the cache proxy to Spring's Cache contract: each key becomes a string through
 * String.valueOf, and values go in and out through the store-value conversion of
 * AbstractValueAdaptingCache.
 */
package com.calvatro.project.component.cache.impl;

import com.calvatro.cache.BaseProxy;

import java.util.concurrent.Callable;

import org.springframework.cache.support.AbstractValueAdaptingCache;

/**
 * Remote cache through the cache proxy the application hands in; the proxy counts expiry in
 * minutes, so seconds are rounded up to whole minutes.
 */
public class ExternalCache extends AbstractValueAdaptingCache {

    private final String name;

    private final BaseProxy proxy;

    public ExternalCache(String name, BaseProxy proxy) {
        // true allows null values: they are stored in wrapped form, so a stored null can be told
        // apart from a missing key.
        super(true);
        this.name = name;
        this.proxy = proxy;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getNativeCache() {
        return proxy;
    }

    @Override
    protected Object lookup(Object key) {
        return proxy.get(String.valueOf(key));
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        // On a miss the loader runs and its result is stored through put(key, value), which passes
        // 0 seconds; a failing loader is wrapped in ValueRetrievalException.
        ValueWrapper value = get(key);
        if (value != null) {
            return (T) value.get();
        }
        try {
            T loaded = valueLoader.call();
            put(key, loaded);
            return loaded;
        } catch (Exception e) {
            throw new ValueRetrievalException(key, valueLoader, e);
        }
    }

    @Override
    public void put(Object key, Object value) {
        put(key, value, 0);
    }

    public void put(Object key, Object value, int expireSeconds) {
        // (s + 59) / 60 rounds up to whole minutes: 1 to 60 seconds give 1, 61 gives 2, and 0
        // stays 0.
        proxy.put(String.valueOf(key), toStoreValue(value), (expireSeconds + 59) / 60);
    }

    @Override
    public void evict(Object key) {
        proxy.remove(String.valueOf(key));
    }

    @Override
    public void clear() {
        proxy.flush();
    }
}
