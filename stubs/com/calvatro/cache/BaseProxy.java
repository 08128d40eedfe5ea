/*
 * Stand-in for the maker's cache library, written from its callers in this project: a remote cache
 * client; expiry is counted in minutes, 0 means none.
 */
package com.calvatro.cache;

public interface BaseProxy {

    Object get(String key);

    boolean put(String key, Object value, int expire);

    boolean remove(String key);

    boolean flush();
}
