/*
 * Dictionary categories, each bound to the cache tier its lookups use: code and area tables in
 * local memory, current and tax tables in distributed memory.
 */
package com.calvatro.project.support.cache;

import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.dict.IDictType;

public enum DictType implements IDictType {
    MISC_CODE(OdyCache.MEMORY),
    MISC_AREA(OdyCache.MEMORY),
    MISC_CURRENT(OdyCache.MEMORY_DISTRIBUTED),
    MISC_TAX(OdyCache.MEMORY_DISTRIBUTED),
    ;

    private ICacheType cacheType;

    DictType(ICacheType cacheType) {
        this.cacheType = cacheType;
    }

    @Override
    public ICacheType getCacheType() {
        return cacheType;
    }

    @Override
    public String toString() {
        // Keeps the text equal to the constant name, for example MISC_TAX.
        return name();
    }

}
