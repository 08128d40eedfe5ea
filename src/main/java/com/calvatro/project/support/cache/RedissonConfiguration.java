/*
 * Creates the RedissonClient when Redisson is on the class path and no client bean exists. The
 * server list and password first come from CacheConfigUtil for the detected cache type. The two
 * environment properties, when set, hold the names of OCC keys, and the values of those keys then
 * replace the defaults.
 */
package com.calvatro.project.support.cache;

import com.calvatro.common.ocache.constant.CacheType;
import com.calvatro.common.utils.CacheConfigUtil;
import com.calvatro.project.component.cache.RedissonClientBuilder;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@ConditionalOnClass(RedissonClient.class)
@Configuration
public class RedissonConfiguration {

	@ConditionalOnMissingBean
	@Bean
	public RedissonClient redissonClient(Environment env) throws Exception {
		String serverProperty = env.getProperty("com.calvatro.project.redis.serverProperty");
		String passwordProperty = env.getProperty("com.calvatro.project.redis.passwordProperty");

		String server = null;
		CacheType cacheType = CacheConfigUtil.getCacheTypeFromOcc(null);
		String[] servers = CacheConfigUtil.getServersFromOcc(null, cacheType);
		String password = CacheConfigUtil.getPasswordFromOcc(cacheType);
		// Several servers are joined into one string, e.g. {"a:6379","b:6379"} gives
		// "a:6379,b:6379"; with no servers the value stays null.
		if (servers != null) {
			server = StringUtils.arrayToCommaDelimitedString(servers);
		}
		// The override applies only when a key name is configured and OCC properties are loaded;
		// otherwise the CacheConfigUtil value is kept.
		if (StringUtils.hasText(serverProperty) && OccPropertiesLoaderUtils.getAll() != null) {
			server = OccPropertiesLoaderUtils.getStringValue(serverProperty);
		}

		// The password follows the same rule as the server, independently of it.
		if (StringUtils.hasText(passwordProperty) && OccPropertiesLoaderUtils.getAll() != null) {
			password = OccPropertiesLoaderUtils.getStringValue(passwordProperty);
		}

		return new RedissonClientBuilder().server(server).password(password).build();
	}

}
