/*
 * Wires the area feature: a JDBC-backed loader, the caching AreaManager, the MISC_AREA dictionary
 * and, in web applications, the REST controller. Each bean steps aside when the application
 * defines its own bean of that type.
 */
package com.calvatro.project.support.config.area;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * Active unless com.calvatro.project.config.enableArea is false. A ProjectCacheManager bean is
 * also required, because AreaManager caches through it.
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableArea", matchIfMissing = true)
@ConditionalOnBean(ProjectCacheManager.class)
@Configuration
public class ConfigAreaConfiguration {

    @ConditionalOnMissingBean
    @Bean
    public IAreaLoader areaLoader(JdbcDao miscJdbcDao) {
        return new DefaultAreaLoader(miscJdbcDao);
    }

    @ConditionalOnMissingBean
    @Bean
    public AreaManager areaManager(IAreaLoader areaLoader, ProjectCacheManager cacheManager, Environment env) {
        AreaManager areaManager = new AreaManager(areaLoader, cacheManager);
        // A value of -1 marks the property as absent and keeps the manager's two-hour default; a
        // value of 600 would cache entries for ten minutes.
        int cacheSeconds = env.getProperty("com.calvatro.project.config.area.cacheSeconds", int.class, -1);
        if (cacheSeconds != -1) {
            areaManager.setCacheSeconds(cacheSeconds);
        }
        return areaManager;
    }

    @ConditionalOnMissingBean
    @Bean
    public AreaDict areaDict() {
        return new AreaDict();
    }

    /**
     * Only web applications get the controller, and enableAreaMgt=false removes it while leaving
     * the other area beans in place.
     */
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableAreaMgt", matchIfMissing = true)
    @Import({AreaController.class})
    @Configuration
    public static class AreaControllerConfiguration {}
}
