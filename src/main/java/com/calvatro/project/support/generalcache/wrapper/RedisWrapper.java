/*
 * Adapts a RedisCacheProxy to the GeneralCache interface by forwarding each call to the wrapped
 * proxy. Instances come only from wrap, which rejects null. getCache separately returns one shared
 * proxy for the whole class, created lazily.
 */
package com.calvatro.project.support.generalcache.wrapper;

import com.calvatro.cache.MemcacheExtend;
import com.calvatro.cache.RedisCacheProxy;
import com.calvatro.project.support.generalcache.GeneralCache;
import com.calvatro.project.support.generalcache.wrapper.decode.RedisRDBDecoder;

import java.util.List;
import java.util.Map;

public class RedisWrapper implements GeneralCache {

    private RedisCacheProxy redis;

    private RedisWrapper(RedisCacheProxy redis) {
        this.redis = redis;
    }

    public static RedisWrapper wrap(RedisCacheProxy redis) {
        if (null == redis) {
            throw new IllegalArgumentException();
        }
        return new RedisWrapper(redis);
    }

    /**
     * lock and the volatile generalCache support double-checked locking. The proxy is looked up at
     * most once, even under concurrent first calls, and is visible to all threads afterwards.
     */
    private static final Object lock = new Object();
    private static volatile RedisCacheProxy generalCache = null;

    /**
     * The shared proxy returned here is independent of the redis field of any wrapper instance.
     */
    public static RedisCacheProxy getCache(){
        if( null == generalCache){
            synchronized (lock){
                if(null == generalCache){
                    generalCache = (RedisCacheProxy) MemcacheExtend.getInstance("occ:common/common/general_cache.xml").getProxy("general");
                }
            }
        }
        return generalCache;
    }

    @Override
    public boolean add(String key, Object value, int expireMinutes) {
        return redis.add(key, value, expireMinutes);
    }

    @Override
    public boolean put(String key, Object value, int expireMinutes) {
        return redis.put(key, value, expireMinutes);
    }

    @Override
    public <V> V get(String key) {
        // The cast is unchecked, so a caller expecting the wrong type gets a ClassCastException at
        // its own assignment, not here.
        return (V) redis.get(key);
    }

    @Override
    public boolean remove(String key) {
        return redis.remove(key);
    }

    @Override
    public Long hSet(String key, Object field, Object value) {
        return redis.hSet(key, field, value);
    }

    @Override
    public <V> V hGet(String key, Object field) {
        return (V) redis.hGet(key, field);
    }

    @Override
    public <K, V> Map<K, V> hGetAll(String key) {
        // Reads the whole hash as the key's dump bytes and decodes them with RedisRDBDecoder,
        // instead of forwarding to a hash-read call on the proxy.
        byte[] bytes = redis.dump(key);
        return RedisRDBDecoder.decode(bytes);
    }

    @Override
    public boolean hMSet(String key, Map<Object, Object> value) {
        return redis.hMSet(key, value);
    }

    @Override
    public <V> List<V> hMGet(String key, Object... fields) {
        return redis.hMGet(key, fields);
    }

    @Override
    public boolean hExists(String key, Object field) {
        return redis.hExists(key, field);
    }

    @Override
    public Long hDel(String key, Object... fields){
        return redis.hDel(key, fields);
    }
}
