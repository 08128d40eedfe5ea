/*
 * Wires the code-configuration beans only when the cache and domain managers are present and the
 * pool property is set. Every bean is conditional on a missing bean, so an application can replace
 * any of them. The loader reads code rows through a JdbcDao. The manager combines loader, type
 * resolver, cache and domain manager for the configured pool, and the dictionary reads from that
 * manager.
 */
package com.calvatro.project.support.config.code;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.config.domain.DomainManager;
import com.calvatro.project.util.DefaultDataTypeResolver;
import com.calvatro.project.util.IDataTypeResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

@ConditionalOnBean({ProjectCacheManager.class, DomainManager.class})
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "pool", matchIfMissing = false)
@Configuration
public class ConfigCodeConfiguration {

    @ConditionalOnMissingBean
    @Bean
    public IDataTypeResolver dataTypeResolver() {
        return new DefaultDataTypeResolver();
    }

    @ConditionalOnMissingBean
    @Bean
    public IConfigLoader configLoader(JdbcDao miscJdbcDao) {
        return new DatabaseConfigLoader(miscJdbcDao);
    }

    @ConditionalOnMissingBean
    @Bean
    public ConfigManager configManager(IConfigLoader configLoader, IDataTypeResolver dataTypeResolver,
                                       ProjectCacheManager cacheManager, DomainManager domainManager, Environment env) {
        // Reads the same property that the class-level condition requires, so the pool name is set
        // here.
        return new ConfigManager(env.getProperty("com.calvatro.project.config.pool"), configLoader, dataTypeResolver,
                cacheManager, domainManager);
    }

    @ConditionalOnMissingBean
    @Bean
    public CodeDict codeDict() {
        return new CodeDict();
    }


    // Exposes the config controller only in web applications, and stays on unless enableConfigMgt
    // is explicitly set to false.
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableConfigMgt", matchIfMissing = true)
    @Import({ConfigController.class})
    @Configuration
    public static class ConfigControllerConfiguration {
    }


}
