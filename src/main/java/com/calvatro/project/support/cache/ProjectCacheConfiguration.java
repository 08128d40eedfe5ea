/*
 * Spring configuration that builds the project cache stack. It creates a local MemoryCache, a
 * MemoryDistributedCache constructed with it, an optional ExternalCache backed by a BaseProxy
 * bean, a Spring CacheManager holding them, and the ProjectCacheManager that other code uses. The
 * whole class is skipped when a ProjectCacheManager bean exists, and each bean yields to a user
 * bean of its type. A nested configuration adds the cache management controller in web
 * applications.
 */
package com.calvatro.project.support.cache;

import com.google.common.collect.Lists;
import com.calvatro.cache.BaseProxy;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.component.cache.ProjectSpringCacheManager;
import com.calvatro.project.component.cache.impl.ExternalCache;
import com.calvatro.project.component.cache.impl.MemoryCache;
import com.calvatro.project.component.cache.impl.MemoryDistributedCache;
import com.calvatro.project.component.dict.DictBeanPostProcessor;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnMissingBean({ProjectCacheManager.class})
@Import(DictBeanPostProcessor.class)
public class ProjectCacheConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public SpringApplicationContext springAppCtx() {
        return new SpringApplicationContext();
    }

    @Bean
    @ConditionalOnMissingBean
    public MemoryCache memoryCache() {
        return new MemoryCache(OdyCache.MEMORY.getCacheName());
    }

    // Created only when the enable property is not false (a missing property counts as true) and a
    // BaseProxy bean exists. Otherwise the managers below receive null for it.
    @Bean
    @ConditionalOnProperty(name = "com.calvatro.project.cache.externalCache.enable", matchIfMissing = true)
    @ConditionalOnBean({BaseProxy.class})
    @ConditionalOnMissingBean
    public ExternalCache externalCache(BaseProxy cache) {
        return new ExternalCache(OdyCache.EXTERNAL.getCacheName(), cache);
    }

    @Bean
    @ConditionalOnMissingBean
    public MemoryDistributedCache memoryDistributedCache(MemoryCache memoryCache) {
        // Takes the same MemoryCache bean as its constructor argument.
        return new MemoryDistributedCache(OdyCache.MEMORY_DISTRIBUTED.getCacheName(), memoryCache);
    }

    @Bean
    @ConditionalOnMissingBean
    public CacheManager cacheManager(MemoryCache memoryCache, @Autowired(required = false) ExternalCache externalCache, @Autowired(required = false) MemoryDistributedCache memoryDistributedCache) {
        SimpleCacheManager cacheManager = new SimpleCacheManager();
        List<Cache> caches = Lists.newArrayList();
        caches.add(memoryCache);
        if (externalCache != null) {
            caches.add(externalCache);
        }
        if (memoryDistributedCache != null) {
            caches.add(memoryDistributedCache);
        }
        cacheManager.setCaches(caches);
        cacheManager.afterPropertiesSet();
        return cacheManager;
    }

    @Bean
    @ConditionalOnMissingBean
    public ProjectCacheManager projectCacheManager(CacheManager cacheManager, MemoryCache memoryCache, @Autowired(required = false) ExternalCache externalCache, @Autowired(required = false) MemoryDistributedCache memoryDistributedCache) {
        ProjectSpringCacheManager projectCacheManager = new ProjectSpringCacheManager();
        // a foreign CacheManager without the project caches gets a dedicated one
        if (!cacheManager.getCacheNames().contains(OdyCache.MEMORY.getCacheName())) {
            SimpleCacheManager simpleCacheManager = new SimpleCacheManager();
            List<Cache> caches = Lists.newArrayList();
            caches.add(memoryCache);
            if (externalCache != null) {
                caches.add(externalCache);
            }
            if (memoryDistributedCache != null) {
                caches.add(memoryDistributedCache);
            }
            simpleCacheManager.setCaches(caches);
            // This manager is not a Spring bean, so afterPropertiesSet has to run here to load the
            // caches. Without it, getCache would find none.
            simpleCacheManager.afterPropertiesSet();
            projectCacheManager.setCacheManager(simpleCacheManager);
        } else {
            projectCacheManager.setCacheManager(cacheManager);
        }
        return projectCacheManager;
    }

    // With no property set, the controller is registered. Setting enableCacheMgt to false, or
    // running outside a web application, leaves it out.
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.cache", name = "enableCacheMgt", matchIfMissing = true)
    @Import({CacheMgtController.class})
    @Configuration
    public static class CacheMgtControllerConfiguration {
    }

}
