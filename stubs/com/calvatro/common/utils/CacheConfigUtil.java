/*
 * Stand-in for the maker's common library, written from its callers in this project: reads the
 * remote cache settings cache.type, cache.servers (comma separated host:port) and cache.password
 * from the config-centre stand-in.
 */
package com.calvatro.common.utils;

import com.calvatro.common.ocache.constant.CacheType;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import org.springframework.util.StringUtils;

public class CacheConfigUtil {

    private CacheConfigUtil() {
    }

    public static CacheType getCacheTypeFromOcc(String namespace) {
        String type = OccPropertiesLoaderUtils.getStringValue("cache.type");
        return StringUtils.hasText(type) ? CacheType.valueOf(type.trim().toUpperCase()) : CacheType.REDIS;
    }

    public static String[] getServersFromOcc(String namespace, CacheType type) {
        String servers = OccPropertiesLoaderUtils.getStringValue("cache.servers");
        return StringUtils.hasText(servers) ? StringUtils.tokenizeToStringArray(servers, ",") : null;
    }

    public static String getPasswordFromOcc(CacheType type) {
        return OccPropertiesLoaderUtils.getStringValue("cache.password");
    }
}
