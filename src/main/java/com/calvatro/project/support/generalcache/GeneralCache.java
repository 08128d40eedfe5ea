/*
 * Defines a string-keyed cache with plain values and hash fields, with expiry given in minutes.
 * The supplier overloads of get, hGet and hGetAll read through the abstract method, swallow any
 * exception, and fall back to the supplier when the result is null. A stored null therefore looks
 * like a miss, and the supplier's value is returned without being written back.
 */
package com.calvatro.project.support.generalcache;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface GeneralCache {

    /** 添加 */
    boolean add(String key, Object value, int expireMinutes);

    /** 设置 */
    boolean put(String key, Object value, int expireMinutes);

    /** 读取 */
    <V> V get(String key);

    /** 读取 */
    default <V> V get(String key, Supplier<V> supplier) {
        V value = null;
        try {
            value = get(key);
        } catch (Exception e) {
            // swallow
        }
        // With a null supplier, a failed or empty read simply returns null.
        if (null == value && null != supplier)
            value = supplier.get();
        return value;
    }

    /** 删除 */
    boolean remove(String key);


    Long hSet(String key, Object field, Object value);

    <V> V hGet(String key, Object field);

    default <V> V hGet(String key, Object field, Supplier<V> supplier) {
        V value = null;
        try {
            value = hGet(key, field);
        } catch (Exception e) {
            // swallow
        }
        if (null == value && null != supplier) value = supplier.get();
        return value;
    }

    <K, V> Map<K, V> hGetAll(String key);

    default <K, V> Map<K, V> hGetAll(String key, Supplier<Map<K, V>> supplier) {
        Map<K, V> value = null;
        try {
            value = hGetAll(key);
        } catch (Exception e) {
            // swallow
        }
        if (null == value && null != supplier) value = supplier.get();
        return value;
    }

    boolean hMSet(String key, Map<Object, Object> value);

    <V> List<V> hMGet(String key, Object... fields);

    boolean hExists(String key, Object field);

    Long hDel(String key, Object... fields);
}
