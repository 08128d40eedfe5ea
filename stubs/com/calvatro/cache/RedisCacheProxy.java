/*
 * Stand-in for the maker's Redis cache proxy, written from its callers in this project: hands on to a
 * Redisson client. Values are stored Java-serialised and hash fields as UTF-8 strings; expiry is in
 * minutes, 0 means none. dump gives the raw reply of Redis DUMP.
 */
package com.calvatro.cache;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.codec.CompositeCodec;
import org.redisson.codec.SerializationCodec;

public class RedisCacheProxy implements BaseProxy {

    private static final Codec VALUE_CODEC = new SerializationCodec();

    private static final Codec HASH_CODEC = new CompositeCodec(StringCodec.INSTANCE, VALUE_CODEC);

    private final RedissonClient redisson;

    public RedisCacheProxy(RedissonClient redisson) {
        this.redisson = redisson;
    }

    public boolean add(String key, Object value, int expire) {
        return expire > 0 ? redisson.getBucket(key, VALUE_CODEC).setIfAbsent(value, Duration.ofMinutes(expire))
                : redisson.getBucket(key, VALUE_CODEC).setIfAbsent(value);
    }

    @Override
    public boolean put(String key, Object value, int expire) {
        if (expire > 0) {
            redisson.getBucket(key, VALUE_CODEC).set(value, expire, TimeUnit.MINUTES);
        } else {
            redisson.getBucket(key, VALUE_CODEC).set(value);
        }
        return true;
    }

    @Override
    public Object get(String key) {
        return redisson.getBucket(key, VALUE_CODEC).get();
    }

    @Override
    public boolean remove(String key) {
        return redisson.getBucket(key).delete();
    }

    @Override
    public boolean flush() {
        redisson.getKeys().flushdb();
        return true;
    }

    public Long hSet(String key, Object field, Object value) {
        return hash(key).fastPut(field, value) ? 1L : 0L;
    }

    public Object hGet(String key, Object field) {
        return hash(key).get(field);
    }

    public byte[] dump(String key) {
        return redisson.getBucket(key).dump();
    }

    public boolean hMSet(String key, Map<Object, Object> value) {
        hash(key).putAll(value);
        return true;
    }

    public List hMGet(String key, Object... fields) {
        Map<Object, Object> values = hash(key).getAll(new HashSet<>(Arrays.asList(fields)));
        return Arrays.stream(fields).map(values::get).collect(Collectors.toList());
    }

    public boolean hExists(String key, Object field) {
        return hash(key).containsKey(field);
    }

    public Long hDel(String key, Object... fields) {
        return hash(key).fastRemove(fields);
    }

    private RMap<Object, Object> hash(String key) {
        return redisson.getMap(key, HASH_CODEC);
    }
}
