/*
 * Stand-in for the maker's common library, written from its callers in this project: the kind of
 * remote cache the config centre describes.
 */
package com.calvatro.common.ocache.constant;

public enum CacheType {
    REDIS,
    MEMCACHE
}
