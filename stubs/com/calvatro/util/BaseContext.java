/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util;

import com.calvatro.util.value.ValueUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed from one step of a task to the next.
 */
public class BaseContext<K, V> {

    private final Map<K, V> values = new HashMap<>();

    public void set(K key, V value) {
        values.put(key, value);
    }

    public V get(K key) {
        return values.get(key);
    }

    public <T> T get(K key, Class<T> type) {
        return ValueUtils.convert(values.get(key), type);
    }
}
