package com.calvatro.project.component.cache.impl;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.concurrent.Callable;

/**
 * Keeps its entries in the given local MemoryCache, under keys of its own, so that clearing this
 * cache leaves the other entries of the local cache in place. Clearing the local cache drops these
 * copies too; they are then loaded again from their source.
 */
public class MemoryDistributedCache extends MemoryCache {

    private final MemoryCache local;

    public MemoryDistributedCache(String name, MemoryCache local) {
        super(name);
        this.local = local;
    }

    private Object localKey(Object key) {
        return new SimpleImmutableEntry<>(getName(), key);
    }

    @Override
    protected Object lookup(Object key) {
        return local.lookup(localKey(key));
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        return local.get(localKey(key), valueLoader);
    }

    @Override
    public void put(Object key, Object value, int expireSeconds) {
        local.put(localKey(key), value, expireSeconds);
    }

    @Override
    public void evict(Object key) {
        local.evict(localKey(key));
    }

    @Override
    public void clear() {
        local.evictIf(k -> k instanceof SimpleImmutableEntry && getName().equals(((SimpleImmutableEntry<?, ?>) k).getKey()));
    }
}
