/*
 * Dictionaries sit in a static map by type, filled by register. Each lookup goes through get,
 * which finds the dictionary and reads its map from the cache under a key built from the prefix,
 * the type and the company id, then loads and stores the map on a miss. The typed getters convert
 * the value with ValueUtils; the array getters first take one element of a list or array value.
 */
package com.calvatro.project.component.dict;

import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks values up in the registered dictionaries. A dictionary's map is loaded on first use for the
 * company of ConfigManager and kept per company in the project cache of its type, so clearing that
 * cache reloads it.
 */
public class DictManager {

    private static final String CACHE_KEY_PREFIX = "_project_dict_";

    private static final Map<IDictType, IDict<?, ?>> dicts = new ConcurrentHashMap<>();

    private DictManager() {
    }

    public static void register(IDict<?, ?> dict) {
        dicts.put(dict.getDictType(), dict);
    }

    public static String getString(IDictType type, ObjectKey key) {
        return ValueUtils.convert(get(type, key), String.class);
    }

    public static String getStringFromArray(IDictType type, ObjectKey key, int index) {
        return ValueUtils.convert(element(get(type, key), index), String.class);
    }

    public static Long getLong(IDictType type, ObjectKey key) {
        return ValueUtils.convert(get(type, key), Long.class);
    }

    public static Long getLongFromArray(IDictType type, ObjectKey key, int index) {
        return ValueUtils.convert(element(get(type, key), index), Long.class);
    }

    private static Object element(Object value, int index) {
        if (value instanceof List) {
            // An index past the end gives null instead of throwing: index 2 of a two-element list
            // gives null. A value that is neither a list nor an array also gives null.
            return index < ((List<?>) value).size() ? ((List<?>) value).get(index) : null;
        }
        if (value != null && value.getClass().isArray()) {
            return index < Array.getLength(value) ? Array.get(value, index) : null;
        }
        return null;
    }

    private static Object get(IDictType type, ObjectKey key) {
        IDict<?, ?> dict = dicts.get(type);
        if (dict == null) {
            return null;
        }
        ProjectCacheManager cacheManager = SpringApplicationContext.getBean(ProjectCacheManager.class);
        // A type printing as ORDER and company 12 give "_project_dict_ORDER_12", so each company
        // has its own copy of the map.
        String cacheKey = CACHE_KEY_PREFIX + type + "_" + SpringApplicationContext.getBean(ConfigManager.class).getCompanyId();
        Map<?, ?> map = cacheManager.get(type.getCacheType(), cacheKey);
        // On a miss, or when the cache type is not configured and reads as empty, the map is
        // loaded from the dictionary; with no cache configured, it is loaded on every call.
        if (map == null) {
            map = dict.getDictMap();
            cacheManager.put(type.getCacheType(), cacheKey, map);
        }
        return map.get(key);
    }
}
