package com.calvatro.project.support.generalcache.loadingcache;

/**
 * @description local cache key data loader
 *
 */

@FunctionalInterface
public interface CacheLoader<K, V> {

    /**
     * For a single get, key is the id; for list, key is the List of missed ids and the result must
     * be a List.
     */
    V load(K key, FieldObject fieldKey);

}
