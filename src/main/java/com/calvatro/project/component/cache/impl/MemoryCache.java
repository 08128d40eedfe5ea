/*
 * Holds values in a concurrent map of entries, each with an absolute expiry time in milliseconds,
 * where 0 means never. Expired entries are not swept: lookup removes one only when it reads it, so
 * an unread expired entry stays until it is evicted or cleared. Nulls are stored in wrapped form
 * because null values are allowed.
 */
package com.calvatro.project.component.cache.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.springframework.cache.support.AbstractValueAdaptingCache;

/**
 * In-process cache; an entry put with expireSeconds > 0 is dropped once that time has passed.
 */
public class MemoryCache extends AbstractValueAdaptingCache {

    private final String name;

    private final ConcurrentMap<Object, Entry> store = new ConcurrentHashMap<>();

    public MemoryCache(String name) {
        super(true);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getNativeCache() {
        return store;
    }

    @Override
    protected Object lookup(Object key) {
        Entry entry = store.get(key);
        // remove(key, entry) drops only this entry, so a value that another thread has put under
        // the same key in the meantime survives.
        if (entry != null && entry.expireAt > 0 && entry.expireAt < System.currentTimeMillis()) {
            store.remove(key, entry);
            return null;
        }
        return entry != null ? entry.value : null;
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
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
        // expireSeconds 30 put at time t ms gives expireAt t + 30000, and 1000L keeps the product
        // in long; 0 or a negative value gives 0, which never expires.
        store.put(key, new Entry(toStoreValue(value), expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : 0));
    }

    @Override
    public void evict(Object key) {
        store.remove(key);
    }

    @Override
    public void clear() {
        store.clear();
    }

    /**
     * Package-private so that MemoryDistributedCache can drop only its own keys from a shared
     * local cache.
     */
    void evictIf(Predicate<Object> keyFilter) {
        store.keySet().removeIf(keyFilter);
    }

    private static class Entry {
        private final Object value;
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
