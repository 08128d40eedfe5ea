/*
 * Stand-in for the maker's cache library, written from its callers in this project: the named cache
 * config file is not fetched; every proxy is a RedisCacheProxy on the Redis of the config-centre
 * settings cache.servers (host:port, the first one is used; default 127.0.0.1:6379), cache.password
 * and cache.database (default 0).
 */
package com.calvatro.cache;

import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.util.StringUtils;

public class MemcacheExtend {

    private static final MemcacheExtend INSTANCE = new MemcacheExtend();

    private final Map<String, BaseProxy> proxies = new ConcurrentHashMap<>();

    private volatile RedissonClient client;

    public static MemcacheExtend getInstance(String configLocation) {
        return INSTANCE;
    }

    public BaseProxy getProxy(String name) {
        return proxies.computeIfAbsent(name, n -> new RedisCacheProxy(client()));
    }

    private synchronized RedissonClient client() {
        if (client == null) {
            String[] servers = StringUtils.commaDelimitedListToStringArray(setting("cache.servers", "127.0.0.1:6379"));
            Config config = new Config();
            config.useSingleServer().setAddress("redis://" + servers[0].trim())
                    .setPassword(setting("cache.password", null))
                    .setDatabase(Integer.parseInt(setting("cache.database", "0")));
            client = Redisson.create(config);
        }
        return client;
    }

    private static String setting(String key, String defaultValue) {
        String value = OccPropertiesLoaderUtils.getStringValue(key);
        return StringUtils.hasText(value) ? value : defaultValue;
    }
}
