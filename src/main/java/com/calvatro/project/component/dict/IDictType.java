package com.calvatro.project.component.dict;

import com.calvatro.project.component.cache.ICacheType;

/**
 * A kind of dictionary; its map is kept in the cache that getCacheType() names, under toString().
 */
public interface IDictType {

    ICacheType getCacheType();
}
