/*
 * Keeps per-thread cached values in a ThreadLocal, grouped first by a string key and then by a
 * field. The outer map is created on any access, while an inner map is created only when a value
 * is written. Data stays on the thread until resetLoadingCacheContext removes it, so threads that
 * are reused keep their earlier values until then.
 */
package com.calvatro.project.support.generalcache.loadingcache;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.core.NamedThreadLocal;

/**
 * @description local cache context
 **/

public final class LoadingCacheContextHolder {

    private static final ThreadLocal<Map<String, Map<Object, Object>>> loadingCacheContextHolder =
            new NamedThreadLocal<>("LoadingCache context");

    private LoadingCacheContextHolder() {
    }

    private static Map<Object, Object> localMap(String key, boolean initialize) {
        Map<String, Map<Object, Object>> localContext = loadingCacheContextHolder.get();
        if (null == localContext) {
            localContext = Maps.newHashMap();
            loadingCacheContextHolder.set(localContext);
        }
        // Reads never create an inner map, so get(key) returns null for a key that has never been
        // written.
        if (null == localContext.get(key) && initialize) {
            localContext.put(key, Maps.newHashMap());
        }
        return localContext.get(key);
    }

    public static Map<Object, Object> get(String key) {
        return localMap(key, false);
    }

    public static Object get(String key, Object field) {
        Map<Object, Object> fieldMap = localMap(key, false);
        return null == fieldMap ? null : fieldMap.get(field);
    }

    public static void put(String key, Object field, Object value) {
        // Null values are not stored, so get returns null both for a missing field and for one
        // whose value was null.
        if (null == value) {
            return;
        }
        localMap(key, true).put(field, value);
    }

    public static void putAll(String key, Map<Object, Object> value) {
        if (null == value) {
            return;
        }
        localMap(key, true).putAll(value);
    }

    public static void resetLoadingCacheContext() {
        loadingCacheContextHolder.remove();
    }
}
